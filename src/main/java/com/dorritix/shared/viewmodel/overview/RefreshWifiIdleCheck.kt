/*
 * True only when the scan state is Idle; it is suspend only to match the suspend-function type it
 * implements.
 */
package com.dorritix.shared.viewmodel.overview

import com.dorritix.shared.domain.model.ScanState

internal class RefreshWifiIdleCheck : suspend (WiFiScreenState) -> Boolean {
    @Suppress("RedundantSuspendModifier")
    override suspend operator fun invoke(state: WiFiScreenState): Boolean =
        state.scanState is ScanState.Idle
}
