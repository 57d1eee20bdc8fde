/*
 * Pairs a wall-clock date-time with the time zone it belongs to, so both serialize together.
 */
package com.dorritix.shared.domain.model

import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.Serializable

@Serializable
data class LocalizedDateTime(
    val localDateTime: LocalDateTime,
    val timeZone: TimeZone,
) {
    companion object {
        /**
         * Reads the current instant and converts it to local time in the given zone, which
         * defaults to the system zone.
         */
        fun now(timeZone: TimeZone = TimeZone.currentSystemDefault()): LocalizedDateTime {
            val localDateTime = Clock.System.now().toLocalDateTime(timeZone)
            return LocalizedDateTime(localDateTime, timeZone)
        }
    }
}
