/*
 * Holds battery percentage and charging flag; the default percentage of 100 derives
 * BATTERY_LEVEL_95.
 */
package com.dorritix.statusbar.battery

import com.dorritix.realcompose.BaseViewState

data class BatteryState(
    val percentage: Int = 100,
    val isCharging: Boolean = false,
) : BaseViewState {
    val batteryLevel = BatteryLevel.fromPercentage(percentage)
}
