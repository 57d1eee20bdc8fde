/*
 * Converts an AccountState to JSON and back via AccountStateSerializable. Decode never throws: a
 * parse failure is logged as a warning and, like an empty result, yields NoAccount.
 */
package com.sylera.account.bridge

import com.sylera.account.model.AccountState
import com.diamondedge.logging.logging
import kotlinx.serialization.json.Json

/**
 * Encodes a domain [AccountState] to wire form and parses it back. Unreadable payloads
 * decode to [AccountState.NoAccount].
 */
public object AccountBridgeParser {
    private val log = logging()
    private val json: Json =
        Json {
            // Payloads carrying fields this model lacks still decode instead of failing.
            ignoreUnknownKeys = true
            // Fields left at their default values are still written into the JSON.
            encodeDefaults = true
        }

    public fun encode(state: AccountState): String =
        json.encodeToString(AccountStateSerializable.serializer(), state.toSerializable())

    public fun decode(payload: String): AccountState =
        runCatching { json.decodeFromString(AccountStateSerializable.serializer(), payload) }
            .onFailure { log.w(it) { "Unreadable account bridge payload" } }
            .getOrNull()
            ?.account
            ?.toDomain()
            ?: AccountState.NoAccount
}
