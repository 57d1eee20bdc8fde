/*
 * Holds a string whose toString masks it, while RedactedSerializer keeps the full value.
 */
package com.dorritix.shared.domain.model

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable(with = RedactedSerializer::class)
@JvmInline
value class Redacted(val value: String) {
    override fun toString() = mask(value)

    companion object {
        private const val VISIBLE_PREFIX_LENGTH = 3
        private const val REDACTED_PLACEHOLDER = "<redacted>"

        // Keeps three characters: "secret" becomes "sec…<redacted>", while "abc" becomes just
        // "<redacted>".
        private fun mask(s: String): String =
            if (s.length <= VISIBLE_PREFIX_LENGTH) "<redacted>"
            else "${s.take(VISIBLE_PREFIX_LENGTH)}…$REDACTED_PLACEHOLDER"
    }
}
