/*
 * Saves serializable objects in Settings as JSON strings under a key and reads them back; setObj
 * with null removes the key, so a later getObj fails.
 */
package com.dorritix.shared.utils

import com.russhwolf.settings.Settings
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.NoSuchElementException

inline fun <reified T> Settings.getObj(key: String): Result<T> {
    // A missing key and a decoding error both come back as Result.failure instead of being thrown.
    return try {
        Result.success(
             getStringOrNull(key)
                ?.let { Json.decodeFromString(it) }
                ?: throw NoSuchElementException("No value found at $key")
        )
    } catch (t: Throwable) {
        Result.failure(t)
    }
}

inline fun <reified T> Settings.setObj(key: String, value: T?) {
    if (value == null) {
        remove(key)
    }
    else {
        putString(key, Json.encodeToString(value))
    }
}
