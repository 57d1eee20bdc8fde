/*
 * Wraps a flow of raw scanned advertisements so that collecting it runs each one through
 * SearchMapNotNullCollector, yielding one-element sets of recognised advertisements and skipping
 * the rest.
 */
package com.dorritix.shared.data.link

import com.juul.kable.Advertisement
import com.dorritix.shared.domain.model.DorriTixAdvertisement

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SearchMapNotNullFlow(
    private val delegate: Flow<Advertisement>,
    private val repository: LinkRepositoryImpl,
) : Flow<Set<DorriTixAdvertisement>> {
    override suspend fun collect(
        collector: FlowCollector<Set<DorriTixAdvertisement>>,
    ) = delegate.collect(SearchMapNotNullCollector(collector, repository))
}
