/*
 * Sealed quick-switch states keep when-expressions exhaustive; only Failed carries a message.
 */
package com.dorritix.shared.domain.model

sealed interface QuickSwitchState {
    data object Idle : QuickSwitchState
    data object Scanning : QuickSwitchState
    data object Connecting : QuickSwitchState
    data object Connected : QuickSwitchState
    data class Failed(val message: String) : QuickSwitchState
}
