/*
 * Wraps a value that may not have arrived yet, so NotLoaded stays distinct from a Loaded null, and
 * adds helpers to read, map and update it inside a state flow.
 */
package com.dorritix.shared.blebridge.link

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

sealed class LateValue<out T> {
    data object NotLoaded : LateValue<Nothing>()
    data class Loaded<T>(val data: T) : LateValue<T>()
}

/**
 * Returns null for both NotLoaded and Loaded(null), so code that must tell them apart has to match
 * on the type.
 */
val <T> LateValue<T>.data: T?
    get() = when (this) {
        is LateValue.Loaded<T> -> data
        LateValue.NotLoaded -> null
    }

// Transforms the value only once it has been loaded; NotLoaded is left untouched.
fun <T> MutableStateFlow<LateValue<T>>.updateLoaded(transform: (T) -> T) {
    update { prevValue ->
        when (prevValue) {
            is LateValue.Loaded<T> -> LateValue.Loaded(transform(prevValue.data))
            LateValue.NotLoaded -> prevValue
        }
    }
}

fun <T, R> LateValue<T>.map(transform: (T) -> R): LateValue<R> = when (this) {
    is LateValue.NotLoaded -> LateValue.NotLoaded
    is LateValue.Loaded -> LateValue.Loaded(transform(data))
}
