/*
 * Adapts a stream of advertisement sets into Resource values for the caller. On each upstream
 * emission it sends the repository register's whole content as Loading.
 */
package com.dorritix.shared.data.link

import com.dorritix.shared.domain.link.ARDeviceConnectionError
import com.dorritix.shared.domain.model.DorriTixAdvertisement
import com.dorritix.shared.utils.Resource

import kotlinx.coroutines.flow.FlowCollector

class SearchMapCollector(
    private val collector: FlowCollector<Resource<Set<DorriTixAdvertisement>, ARDeviceConnectionError>>,
    private val repository: LinkRepositoryImpl,
) :
    FlowCollector<Set<DorriTixAdvertisement>> {
    override suspend fun emit(value: Set<DorriTixAdvertisement>) {
        // Reads the register at this moment instead of using the set passed in, so downstream gets
        // every advertisement registered so far.
        val allElements = repository.almerAdvertisementRegister.getAll()
        collector.emit(Resource.Loading(allElements))
    }
}
