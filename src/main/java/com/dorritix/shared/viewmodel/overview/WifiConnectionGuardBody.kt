/*
 * Adapts a suspend action to a body taking a CoroutineScope; the scope is unused and the action is
 * just awaited.
 */
package com.dorritix.shared.viewmodel.overview

import kotlinx.coroutines.CoroutineScope

internal class WifiConnectionGuardBody(
    private val connectToNetwork: suspend () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        connectToNetwork()
    }
}
