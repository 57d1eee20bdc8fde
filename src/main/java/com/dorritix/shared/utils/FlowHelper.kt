/*
 * Wraps a StateFlow in CStateFlow; the Flow overload returns its CFlow typed as plain Flow.
 */
package com.dorritix.shared.utils

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

fun <T> StateFlow<T>.wrap(): CStateFlow<T> {
    return CStateFlow(this)
}


fun <T> Flow<T>.wrap(): Flow<T> {
    return CFlow(this)
}
