/*
 * Emits whether to show the no-encryption warning, recomputed whenever the active link or the
 * feature configuration changes.
 */
package com.dorritix.shared.domain.link

import com.dorritix.shared.di.FeatureConfiguration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map

class ObserveNoEncryptionWarningUseCase(
    private val repository: LinkRepository,
    private val featureConfiguration: FeatureConfiguration,
) {

    operator fun invoke(): Flow<Boolean> {
        // flatMapLatest drops the previous configuration subscription on each link change; the
        // result is true only for a non-null link without encryption while the flag is enabled,
        // and repeated equal values are suppressed.
        return repository.link.flatMapLatest { link ->
            featureConfiguration.state
                .map { featureConfig ->
                    link != null && !link.supportsEncryption && featureConfig.isNoEncryptionWarningEnabled
                }
        }.distinctUntilChanged()
    }
}
