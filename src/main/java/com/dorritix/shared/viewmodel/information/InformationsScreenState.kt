/*
 * Holds the information screen's device info, which stays NotLoaded until a link reports a value.
 */
package com.dorritix.shared.viewmodel.information

import com.dorritix.shared.blebridge.link.LateValue
import com.dorritix.shared.domain.model.DeviceInfo
import com.dorritix.shared.viewmodel.KmpViewState

data class InformationsScreenState(
    val deviceInfo: LateValue<DeviceInfo?> = LateValue.NotLoaded,
) : KmpViewState
