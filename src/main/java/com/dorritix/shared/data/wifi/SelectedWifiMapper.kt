package com.dorritix.shared.data.wifi

import com.dorritix.shared.blebridge.link.LateValue
import com.dorritix.shared.blebridge.link.wifi.LinkSelectedWifi
import com.dorritix.shared.domain.wifi.model.ConnectedWifi

/**
 * The link payload has no internet status, so it is marked NotLoaded for later filling.
 */
internal fun LinkSelectedWifi.toConnectedWifi(): ConnectedWifi =
    ConnectedWifi(
        ssid = ssid,
        signalStrength = signalStrength,
        protectionType = protectionType,
        hasInternetAsync = LateValue.NotLoaded
    )
