/*
 * Immutable pager view state holding saved devices, the current page, quick-switch status and the
 * connected device names.
 */
package com.dorritix.shared.viewmodel.pager

import com.dorritix.shared.data.device.SavedDevice
import com.dorritix.shared.domain.model.QuickSwitchState
import com.dorritix.shared.viewmodel.KmpViewState

/**
 * The defaults describe an empty pager at page 0 in Idle, with reconnectingIndex -1, which lies
 * outside any list index.
 */
data class DevicePagerState(
    val savedDevices: List<SavedDevice> = emptyList(),
    val currentPage: Int = 0,
    val switchState: QuickSwitchState = QuickSwitchState.Idle,
    val connectedDeviceNames: Set<String> = emptySet(),
    val reconnectingIndex: Int = -1
) : KmpViewState
