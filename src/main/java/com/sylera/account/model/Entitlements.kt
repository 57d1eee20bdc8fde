/*
 * Turns entitlement sets into one space-separated string and back.
 */
package com.sylera.account.model

object Entitlements {
    private const val SEPARATOR = " "

    /**
     * Repeated spaces and duplicates drop out, so "a  b a" parses to {a, b}.
     */
    fun parse(raw: String?): Set<String> = when {
        raw.isNullOrBlank() -> emptySet()
        else -> raw.split(SEPARATOR).filterNot { it.isBlank() }.toSet()
    }

    fun encode(entitlements: Set<String>): String = entitlements.joinToString(SEPARATOR)
}
