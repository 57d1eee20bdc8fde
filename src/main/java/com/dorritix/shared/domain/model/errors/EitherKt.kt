/*
 * Extension helpers over Either that branch on Failure versus Success, so callers never cast.
 * onSuccess and onFailure run side effects and return the same receiver for chaining; flatMap and
 * mapError transform one side and pass the other through; fold collapses both sides into one
 * value.
 */
package com.dorritix.shared.domain.model.errors

/**
 * Runs action only for a Success; a Failure passes through untouched.
 */
inline fun <F, S> Either<F, S>.onSuccess(action: (value: S) -> Unit): Either<F, S> = apply {
    when (this) {
        is Either.Failure -> Unit
        is Either.Success -> action(value)
    }
}

inline fun <F, S> Either<F, S>.onFailure(action: (value: F) -> Unit): Either<F, S> = apply {
    when (this) {
        is Either.Failure -> action(value)
        is Either.Success -> Unit
    }
}

val <F, S> Either<F, S>.isSuccess: Boolean
    inline get() = when (this) {
        is Either.Failure -> false
        is Either.Success -> true
    }

val <F, S> Either<F, S>.isFailure: Boolean
    inline get() = when (this) {
        is Either.Failure -> true
        is Either.Success -> false
    }

/**
 * Returns the success value, otherwise whatever onFailure computes from the failure value.
 */
fun <F, S> Either<F, S>.getOrElse(onFailure: (exception: F) -> S): S {
    // A failure holding null is treated like a success
    val exception = with(Either) { exceptionOrNull() } ?: return (this as Either.Success).value
    return onFailure(exception)
}

/**
 * A Failure is returned as is, since its Nothing success type already fits Either<F, R>.
 */
inline fun <F, S, R> Either<F, S>.flatMap(transform: (value: S) -> Either<F, R>): Either<F, R> {
    return when (this) {
        is Either.Failure -> this
        is Either.Success -> transform(this.value)
    }
}

/**
 * Only the failure value is transformed; a Success keeps its value and fits because its failure
 * type is Nothing.
 */
inline fun <F, S, E> Either<F, S>.mapError(transform: (exception: F) -> E): Either<E, S> {
    return when (this) {
        is Either.Failure -> Either.Failure(transform(value))
        is Either.Success -> this
    }
}

inline fun <F, S, R> Either<F, S>.fold(
    onSuccess: (value: S) -> R,
    onFailure: (exception: F) -> R
): R {
    return when (this) {
        is Either.Failure -> onFailure(value)
        is Either.Success -> onSuccess(value)
    }
}
