/*
 * Holds a connected network's details and derives plain true/false flags from its nullable
 * protection type and its LateValue internet status.
 */
package com.dorritix.shared.domain.wifi.model

import com.dorritix.shared.blebridge.link.LateValue
import com.dorritix.shared.blebridge.link.data
import com.dorritix.shared.domain.model.SignalStrength
import com.dorritix.shared.domain.model.WifiProtectionType
import com.dorritix.shared.domain.model.isProtected

data class ConnectedWifi(
    val ssid: String,
    val signalStrength: SignalStrength,
    val protectionType: WifiProtectionType?,
    val hasInternetAsync: LateValue<Boolean>,
) {

    /**
     * A null protectionType gives false.
     */
    val isProtected = protectionType?.isProtected() == true

    /**
     * Any data other than true, including null, gives false.
     */
    val hasInternet = hasInternetAsync.data == true
}
