/*
 * Two scan states, idle or scanning, as a sealed class.
 */
package com.dorritix.shared.domain.model

sealed class ScanState {
    data object Idle : ScanState()
    data object Scanning : ScanState()
}
