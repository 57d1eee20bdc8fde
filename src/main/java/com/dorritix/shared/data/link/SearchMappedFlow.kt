/*
 * Wraps a flow of advertisement sets so that collecting it routes each emission through
 * SearchMapCollector, yielding Resource.Loading values that hold the repository's full register.
 * When fed by SearchMapNotNullFlow, each recognised scan result produces one such snapshot.
 */
package com.dorritix.shared.data.link

import com.dorritix.shared.domain.link.ARDeviceConnectionError
import com.dorritix.shared.domain.model.DorriTixAdvertisement
import com.dorritix.shared.utils.Resource

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SearchMappedFlow(
    private val delegate: Flow<Set<DorriTixAdvertisement>>,
    private val repository: LinkRepositoryImpl,
) : Flow<Resource<Set<DorriTixAdvertisement>, ARDeviceConnectionError>> {
    override suspend fun collect(
        collector: FlowCollector<Resource<Set<DorriTixAdvertisement>, ARDeviceConnectionError>>,
    ) = delegate.collect(SearchMapCollector(collector, repository))
}
