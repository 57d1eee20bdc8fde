package com.dorritix.statusbar.battery

/**
 * Entries must stay in descending order: 96 maps to BATTERY_LEVEL_95, 95 to BATTERY_LEVEL_90, 0 to
 * BATTERY_LEVEL_0.
 */
enum class BatteryLevel(val threshold: Int) {
    BATTERY_LEVEL_95(95),
    BATTERY_LEVEL_90(90),
    BATTERY_LEVEL_75(75),
    BATTERY_LEVEL_60(60),
    BATTERY_LEVEL_35(35),
    BATTERY_LEVEL_20(20),
    BATTERY_LEVEL_10(10),
    BATTERY_LEVEL_0(0);

    companion object {
        // First level whose threshold lies strictly below the percentage, else the lowest level.
        fun fromPercentage(percentage: Int) =
            entries.firstOrNull { percentage > it.threshold } ?: entries.last()
    }
}
