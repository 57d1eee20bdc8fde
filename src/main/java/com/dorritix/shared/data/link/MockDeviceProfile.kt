/*
 * Holds the display name, device type and serial for each fake device.
 */
package com.dorritix.shared.data.link

import com.dorritix.common.DeviceType

internal data class MockDeviceProfile(
    val name: String,
    val type: DeviceType,
    val serial: String,
)
