@file:JvmName("AsyncKt")

package com.dorritix.common

/**
 * Property that contains the success payload, or null if incomplete or failed.
 */
val <V, E> Async<V, E>.value: V? get() = (this as? Success)?.value

/**
 * This executes [action] if the async is an instance of [Success]. If the async is [Fail],
 * this does nothing. If the async is [Loading] for an indeterminate amount of time, this does nothing.
 *
 * Returns the same [Async] instance.
 */
inline fun <V, E> Async<V, E>.onSuccess(action: (V) -> Unit): Async<V, E> {
    // Here value is the smart-cast Success property, not the nullable extension above.
    if (this is Success) action(value)
    return this
}

/**
 * This executes [action] if the async is an instance of [Fail]. If the async is [Success] this does
 * nothing. If the async is [Loading] for an indeterminate amount of time, this does nothing.
 *
 * Returns the same [Async] instance.
 */
inline fun <V, E> Async<V, E>.onFailure(action: (E) -> Unit): Async<V, E> {
    if (this is Fail) action(error)
    return this
}

/**
 * This executes [action] if the async is of type [Loading]. If instead the async is [Fail] or
 * [Success], this does nothing.
 *
 * Returns the same [Async] instance.
 */
inline fun <V, E> Async<V, E>.onLoading(action: () -> Unit): Async<V, E> {
    if (this is Loading) action()
    return this
}

/**
 * This executes [action] if the async is [Complete], i.e. a [Success] or a [Fail]. If the async is [Loading],
 * this does nothing.
 *
 * Returns the same [Async] instance.
 */
inline fun <V, E> Async<V, E>.onComplete(action: () -> Unit): Async<V, E> {
    if (this is Complete) action()
    return this
}

/**
 * This executes [action] if the async is [Incomplete]. If the async is [Complete] this does nothing.
 *
 * Returns the same [Async] instance.
 */
inline fun <V, E> Async<V, E>.onIncomplete(action: () -> Unit): Async<V, E> {
    if (this is Incomplete) action()
    return this
}

/**
 * Transforms the value of a [Success] with [transform] and wraps the result in a new [Success]. If the
 * [Async] is [Uninitialized], [Loading] or [Fail], [transform] is never called.
 *
 * `result().map { string -> // string is actual value}`
 */
inline fun <V, E, U> Async<V, E>.map(transform: (V) -> U): Async<U, E> {
    // Only Success holds a V, so only it runs transform. Fail, Uninitialized and Loading pass
    // through with the value type changed. The when covers every case of the sealed hierarchy, so
    // a new subtype must be handled here.
    return when (this) {
        is Success -> Success(transform(value))
        is Fail -> this
        is Uninitialized -> Uninitialized
        // Loading is matched as a single instance rather than by type.
        Loading -> Loading
    }
}

/**
 * This is the same as [map], but in the case that the Async is [Fail], [transform] will produce the new error
 */
inline fun <V, E, F> Async<V, E>.mapError(transform: (E) -> F): Async<V, F> {
    // This mirrors map: only Fail runs transform, and every other case passes through unchanged.
    return when (this) {
        is Success -> this
        is Fail -> Fail(transform(error))
        is Uninitialized -> Uninitialized
        Loading -> Loading
    }
}
