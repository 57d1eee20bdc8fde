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
