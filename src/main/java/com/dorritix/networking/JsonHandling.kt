package com.dorritix.networking

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

/**
 * The JSON settings shared by the HTTP clients and the parsers of server answers: fields that a
 * server adds later are skipped, and request fields are sent with their defaults (a grant type).
 */
val baseJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

fun JsonObject.computePatch(newJson: JsonObject): JsonObject {
    val initialJson = this

    val patch = buildJsonObject {
        // Old keys come first, then new-only keys, without duplicates, keeping a stable output
        // order.
        val allKeys = linkedSetOf(*initialJson.keys.toTypedArray(), *newJson.keys.toTypedArray())
        allKeys.forEach { key ->
            val oldVal = initialJson[key]
            val newVal = newJson[key]
            if (oldVal != newVal) {
                if (oldVal is JsonObject && newVal is JsonObject) {
                    // Nested objects recurse, so unchanged inner fields are left out of the patch.
                    put(key, oldVal.computePatch(newVal))
                } else {
                    // A key missing from the new object is sent as JSON null to mark its removal.
                    put(key, newVal ?: JsonNull)
                }
            }
        }
    }
    return patch
}
