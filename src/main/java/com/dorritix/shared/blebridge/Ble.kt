package com.dorritix.shared.blebridge

import com.benasher44.uuid.uuidFrom
import com.dorritix.common.DeviceType
import com.juul.kable.GattStatusException
import java.util.UUID

/**
 * The BLE service that each kind of glasses offers its commands under; a scan tells the kinds apart
 * by it, so each is its own.
 */
val DeviceType.SERVICE_UUID: UUID
    get() = uuidFrom("6b1e0000-5d3a-4c1f-9e21-0a7c3b5d%04x".format(ordinal))

/** The characteristic that tells whether the glasses are signed in. */
val IS_AUTH_UUID: UUID = uuidFrom("6b1e1000-5d3a-4c1f-9e21-0a7c3b5d0001")

/**
 * The GATT status that the glasses answered a failed request with, or null for other failures;
 * Kable names it in the exception's message, as in "status=GATT_UNKNOWN(21)".
 */
fun Throwable.getStatusCode(): Int? = (this as? GattStatusException)?.message
    ?.let { Regex("""status=\w+\((\d+)\)""").find(it) }?.groupValues?.get(1)?.toInt()
