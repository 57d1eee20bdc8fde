package com.dorritix.shared.viewmodel.arccontrol

import com.dorritix.common.Percentage
import com.dorritix.shared.domain.model.BrightnessMode

/**
 * Represents the brightness state of the AR device.
 *
 * @property percentage The current brightness percentage of the device.
 * @property mode The current mode of the device's brightness, or null if not applicable.
 */
data class BrightnessState(
    val percentage: Percentage?,
    val mode: BrightnessMode?
)
