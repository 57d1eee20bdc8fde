package com.dorritix.shared.viewmodel.arccontrol

import com.dorritix.common.Percentage
import com.dorritix.common.TorchState
import com.dorritix.shared.viewmodel.KmpViewState

/**
 * Represents the UI state for the AR Device Control ViewModel.
 * This is an immutable state object used to store and expose control settings to the UI.
 */
data class ARDeviceControlState(
    /**
     * The current brightness state of the AR device, including percentage and mode.
     */
    val brightness: BrightnessState = BrightnessState(percentage = null, mode = null),
    /**
     * The current volume percentage of the AR device.
     */
    val volume: Percentage? = null,
    /**
     * The current state of the AR glass torch.
     */
    val torchState: TorchState = TorchState.NOT_SUPPORTED,
    /**
     * Indicates whether brightness can be adjusted.
     */
    val canModifyBrightness: Boolean = true,
    /**
     * Indicates whether the torch can be toggled.
     */
    val canModifyTorch: Boolean = true
) : KmpViewState
