/*
 * Two-case result type; Nothing in the unused slot, with out variance, lets either case stand for
 * any Either.
 */
package com.dorritix.shared.domain.model.errors

sealed class Either<out F, out S> {
    data class Failure<F>(val value: F) : Either<F, Nothing>()
    data class Success<S>(val value: S) : Either<Nothing, S>()

    companion object {
        fun <S> success(value: S): Either<Nothing, S> = Success(value)
        fun <F> failure(value: F): Either<F, Nothing> = Failure(value)

        /**
         * Gives the failure value, or null for a success; reachable only in the companion's scope,
         * such as with(Either).
         */
        inline fun <F, S> Either<F, S>.exceptionOrNull(): F? = (this as? Failure)?.value
    }
}
