/*
 * Listens to a subject without end: each round gets a flow from the provider, forwards its items
 * to the collector, marks the subject confirmed when collection starts, then waits a second and
 * retries.
 */
package com.dorritix.shared.blebridge.link

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.update
import kotlin.time.Duration.Companion.seconds

internal suspend fun <Response> LinkImpl.listenFor(
    provider: suspend () -> Result<Flow<Response>>,
    collector: FlowCollector<Response>,
    subjectName: String
) {
    var lastFailedToListen = false
    while (true) {
        if (lastFailedToListen) LinkImpl.log.i { "Retrying $subjectName listen" }
        // Never reset, so every round after the first logs a retry.
        lastFailedToListen = true
        provider().also { result ->
            result.onSuccess { flow ->
                LinkImpl.log.d { "Successfully scanned for $subjectName" }

                flow.onStart {
                    confirmedListeners.update { set -> set + subjectName }
                }.catch { LinkImpl.log.e(it) { "Error occurred when listening for $subjectName" } }.collect(collector)

                // Reached when the flow completes or its error was caught.
                LinkImpl.log.w { "$subjectName scanning was interrupted" }
            }
            result.onFailure { err -> LinkImpl.log.e(err) { "Unable to listen for $subjectName" } }
        }

        delay(1.seconds)
    }
}
