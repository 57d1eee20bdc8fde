/*
 * Serializable holder of one nullable IP per connection kind; getP2pIP picks hotspotIp, networkIp
 * or wifiDirectIp by P2pConnectionType.
 */
package com.dorritix.shared.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class ARDeviceIP(
    val hotspotIp: String?,
    val networkIp: String?,
    val wifiDirectIp: String?,
)
