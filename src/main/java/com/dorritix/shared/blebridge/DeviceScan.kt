/*
 * Provides a raw Bluetooth scan flow and the text rules for names carried in advertisement data.
 */
package com.dorritix.shared.blebridge

import com.juul.kable.Advertisement
import com.juul.kable.Scanner
import kotlinx.coroutines.flow.Flow

/**
 * Scans for Bluetooth advertisements; callers keep those of the glasses by their service data.
 */
class DeviceScan {
    fun scan(): Flow<Advertisement> = Scanner().advertisements
}

/**
 * The glasses put their name in their advertisement's service data as printable ASCII, one byte a
 * character.
 */
object AdvertisementDataManager {
    /**
     * Accepts only 0x20 to 0x7e: 'A' passes, while a tab or 'é' does not.
     */
    fun canEncode(char: Char): Boolean = char.code in 0x20..0x7e

    fun decode(data: ByteArray): String = data.decodeToString()
}
