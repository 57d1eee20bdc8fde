@file:JvmName("CommandKt")

package com.dorritix.shared.blebridge.commands.command

import com.diamondedge.logging.logging
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

private val log = logging()

/**
 * Defaults are always written and unknown keys are skipped, so either side can add fields without
 * breaking the other; null fields are left out of the output.
 */
val commandJson = Json {
    encodeDefaults = true
    explicitNulls = false
    ignoreUnknownKeys = true
}

/**
 * Decodes a possibly truncated JSON array of flat objects by cutting it after the last
 * closed object and closing the array. If that fails, the offset reported by the parser
 * error is used as the cut point instead.
 */
internal fun <T> Json.decodeFlatObjectArray(kSerializer: KSerializer<T>, json: String): T {
    return try {
        log.d { "Attempting to decode array:\n $json \n with best effort." }

        // Cut after the last closed object; ']' closes the array.
        val lastObjectClosed = json.lastIndexOf("}")
        // Example: "[{a},{b},{c" becomes "[{a},{b}]". When there is no '}', lastIndexOf gives -1,
        // the slice is empty, and "]" alone fails to parse, which sends control to the fallback.
        val partialArrayString = "${json.slice(0..lastObjectClosed)}]"
        decodeFromString(kSerializer, partialArrayString)
    } catch (best: Throwable) {
        log.w(best) { "Unable to decode faulty JSON, using second fallback" }
        // The offset is taken from the parser's error message text. If the message has no "offset
        // " marker, or the number cannot be parsed, the original error is thrown instead.
        best.message?.substringAfter("offset ")?.substringBefore(":")?.let { exactOffset ->
            val exactOffsetIndex = exactOffset.toInt()
            log.d { "Fallback decoding the array up to index $exactOffsetIndex" }
            // The text is cut at the reported offset and the array is closed there. A parse
            // failure at this point is not caught.
            return decodeFromString(kSerializer, "${json.take(exactOffsetIndex)}]") // The exact partial array.
        }
        throw best
    }
}
