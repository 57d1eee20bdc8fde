/*
 * Decodes a JWT's middle part into JSON claims and reads single claims as Long or String.
 */
package com.dorritix.shared.auth

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/** Reads the claims of a JWT's payload, without checking its signature. */
object JwtPayload {
    /** The payload's claims; empty when the token cannot be read. */
    fun claims(jwt: String): JsonObject = runCatching {
        // A token without a dot throws here; runCatching turns that, bad base64 and non-object
        // JSON into the empty object.
        val payload = String(Base64.getUrlDecoder().decode(jwt.split(".")[1]))
        Json.parseToJsonElement(payload) as JsonObject
    }.getOrDefault(JsonObject(emptyMap()))

    /**
     * A claim of 123 and one of "123" both give 123; a missing or non-numeric claim gives null.
     */
    fun long(jwt: String, claim: String): Long? = (claims(jwt)[claim] as? JsonPrimitive)?.longOrNull
}

fun JsonObject.string(claim: String): String? = (this[claim] as? JsonPrimitive)?.contentOrNull
