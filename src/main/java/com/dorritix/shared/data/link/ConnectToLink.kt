/*
 * Opens a BLE connection to an advertised device by building a Kable peripheral in linkScope, then
 * constructing LinkImpl repeatedly until one attempt succeeds. Timings are logged and reported to
 * analytics, and the outcome is wrapped in Either.
 */
package com.dorritix.shared.data.link

import com.juul.kable.ConnectionLostException
import com.juul.kable.logs.Logging
import com.juul.kable.peripheral
import com.dorritix.shared.analytics.AnalyticsBTEvent
import com.dorritix.shared.analytics.logBTEvent
import com.dorritix.shared.blebridge.link.Link
import com.dorritix.shared.blebridge.link.LinkImpl
import com.dorritix.shared.domain.link.ARDeviceConnectionError
import com.dorritix.shared.domain.model.DorriTixAdvertisement
import com.dorritix.shared.domain.model.errors.Either
import dev.gitlive.firebase.Firebase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.datetime.Clock
import kotlin.time.Duration.Companion.seconds

internal suspend fun CoroutineScope.connectToLink(
    linkScope: CoroutineScope,
    advertisement: DorriTixAdvertisement,
): Either<ARDeviceConnectionError.BTError, Link> {
    val log = LinkRepositoryImpl.log
    // Stays null until a LinkImpl constructor returns, which is what ends the retry loop.
    var connectedLink: Link? = null
    return try {
        val startConnectTimestamp = Clock.System.now()
        // The peripheral is built on linkScope, not the calling scope, so its lifetime follows the
        // link's scope.
        val peripheral = linkScope.peripheral(advertisement.advertisement) {
            // Auto-connect is disabled, so each connection attempt is made directly.
            autoConnectIf { false }
            logging {
                level = Logging.Level.Events
                // Logged payloads are shown as decoded text rather than raw bytes.
                data = { value, _, _, _, _ -> value.decodeToString() }
            }
            onServicesDiscovered {
                // The 460-byte MTU is requested only once services have been discovered.
                requestMtu(460)
            }
        }
        log.d { "Link created, connecting..." }
        // Retry until the link connects; a lost connection waits briefly before the next attempt
        while (connectedLink == null) {
            // Stops retrying if the calling coroutine has been cancelled.
            ensureActive()
            try {
                // Constructing LinkImpl performs the connection; only ConnectionLostException
                // leads to a retry, and any other exception goes to the outer catch.
                connectedLink = LinkImpl(
                    peripheral = peripheral,
                    deviceType = advertisement.deviceType,
                    name = advertisement.name,
                    scope = linkScope,
                )
                log.d { "Peripheral.connect took ${Clock.System.now() - startConnectTimestamp}" }
                (Clock.System.now() - startConnectTimestamp).also {
                    log.d { "Peripheral.connect attempt took $it" }
                    Firebase.logBTEvent(
                        event = AnalyticsBTEvent.PeripheralConnectAttempt,
                        time = it,
                    )
                }
            } catch (t: ConnectionLostException) {
                log.e(t) { "Failed to connect to the Link" }
                delay(0.5.seconds)
            }
        }
        (Clock.System.now() - startConnectTimestamp).also {
            log.d { "Peripheral.connect overall took $it" }
            Firebase.logBTEvent(
                event = AnalyticsBTEvent.PeripheralConnectOverall,
                time = it,
            )
        }
        // The loop only ends once connectedLink is set, so a successful link is returned here.
        Either.Success(connectedLink)
    } catch (t: Exception) {
        // Cancellation is also an Exception, so this rethrows it instead of returning it as a
        // BTError.
        ensureActive()
        log.e(t) { "Failed to connect" }
        Either.Failure(ARDeviceConnectionError.BTError)
    }
}
