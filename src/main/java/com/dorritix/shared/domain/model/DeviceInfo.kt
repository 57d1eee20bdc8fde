/*
 * Serializable device details where every field is nullable and defaults to null, and two fields
 * use custom serial names.
 */
package com.dorritix.shared.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceInfo(
    @SerialName("OSVersion") val osVersion: String? = null,
    @SerialName("MAC") val mac: String? = null,
    val serialNumber: String? = null
)
