package com.dorritix.common

sealed class Complete<out V, out E> : Async<V, E>() {

    companion object {
        /**
         * These factories return the concrete subtype, so withError(e) gives a Fail and
         * withSuccess(v) gives a Success.
         */
        fun <E> withError(error: E) = Fail(error)
        fun <V> withSuccess(value: V) = Success(value)
    }
}

/**
 * A finished async holding its payload.
 */
data class Success<out V>(val value: V) : Complete<V, Nothing>()

/**
 * A finished async holding the error that ended it.
 */
data class Fail<out E>(val error: E) : Complete<Nothing, E>()
