/*
 * Wraps an outcome as success with data, loading with partial data, or an error value.
 */
package com.dorritix.shared.utils

sealed class Resource<out T, out Err> {
    data class Success<T>(val data: T): Resource<T, Nothing>()
    data class Loading<T>(val partialData: T): Resource<T, Nothing>()
    data class Error<Err>(val exception: Err): Resource<Nothing, Err>()
}
