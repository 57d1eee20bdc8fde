/*
 * Screen state holding a scan state; isScanning is true only for Scanning.
 */
package com.dorritix.shared.domain.model

import com.dorritix.shared.viewmodel.KmpViewState

interface ScanningScreenState : KmpViewState {
    val scanState: ScanState

    fun isScanning() = scanState is ScanState.Scanning
}
