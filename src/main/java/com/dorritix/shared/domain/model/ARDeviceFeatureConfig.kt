/*
 * Serializable AR device feature settings; scrcpy defaults to DISABLED and appSwitch to true.
 */
package com.dorritix.shared.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class ARDeviceFeatureConfig(
    val scrcpy: ScrcpyMode = ScrcpyMode.DISABLED,
    val appSwitch: Boolean = true
)
