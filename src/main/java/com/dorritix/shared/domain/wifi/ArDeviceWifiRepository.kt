/*
 * Declares one observable value: the connected Wi-Fi wrapped in LateValue, nullable inside.
 */
package com.dorritix.shared.domain.wifi

import com.dorritix.shared.blebridge.link.LateValue
import com.dorritix.shared.domain.wifi.model.ConnectedWifi
import kotlinx.coroutines.flow.StateFlow

interface ArDeviceWifiRepository {
    val connectedWifi: StateFlow<LateValue<ConnectedWifi?>>
}
