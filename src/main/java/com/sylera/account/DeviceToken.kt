package com.sylera.account

import android.accounts.AccountManager
import com.sylera.account.model.JwtClaims
import com.sylera.account.model.JwtParser
import com.diamondedge.logging.KmLog
import com.dorritix.environmentbridge.Environment
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay

// Read the device token for [environment], or report why it is not usable right now. Looks up the device account
// for that environment and peeks its `device_jwt` auth token.
//
// - no device account, or no token on it yet -> [DeviceTokenRead.Provisioning]
// - the token cannot be read, does not parse, or expires within [EXPIRY_BUFFER] -> [DeviceTokenRead.Unavailable]
// - otherwise -> [DeviceTokenRead.Available]
//
// Does NOT block or retry; see [pollDeviceToken] for waiting until the token shows up.
fun AccountManager.readDeviceToken(
    environment: Environment,
    jwtParser: (String) -> Result<JwtClaims> = JwtParser::parse,
    clock: Clock = Clock.System,
): DeviceTokenRead {
    // The account type string must match the one used by device() in EnvironmentAccounts.
    val deviceAccount = accountFor("com.sylera.account.device", environment)
        ?: return DeviceTokenRead.Provisioning(
            reason = "no device account for env '${environment.id}'",
        )

    // Any throwable from the peek becomes Unavailable, except cancellation, which is rethrown
    // below.
    val jwt = runCatching { peekAuthToken(deviceAccount, "device_jwt") }.getOrElse {
        // Cancellation is never reported as an unreadable token.
        if (it is CancellationException) throw it
        return DeviceTokenRead.Unavailable(
            reason = "cannot read the device token for env '${environment.id}'",
            cause = it,
        )
    }
    // A blank token is treated like a missing one, so the caller keeps waiting rather than
    // failing.
    if (jwt.isNullOrBlank()) {
        return DeviceTokenRead.Provisioning(
            reason = "device account for env '${environment.id}' has no token yet",
        )
    }

    return jwtParser(jwt).fold(
        onSuccess = { claims ->
            val now = clock.now()
            if (claims.expiry - EXPIRY_BUFFER <= now) {
                DeviceTokenRead.Unavailable(
                    reason = "device token for env '${environment.id}' expired at ${claims.expiry} (now $now)",
                )
            } else {
                DeviceTokenRead.Available(jwt)
            }
        },
        onFailure = {
            DeviceTokenRead.Unavailable(
                reason = "device token for env '${environment.id}' does not parse",
                cause = it,
            )
        },
    )
}

// Poll [read] until the device token is [DeviceTokenRead.Available], or fail once [timeout] elapses
// (null = wait forever). Only [DeviceTokenRead.Provisioning] retries, with the delay doubling up to
// [MAX_POLL_DELAY]: [DeviceTokenRead.Unavailable] cannot resolve by waiting, so it throws
// [DeviceTokenUnavailableException] immediately.
suspend fun pollDeviceToken(
    log: KmLog,
    timeout: Duration?,
    read: () -> DeviceTokenRead,
): String {
    var pollDelay = INITIAL_POLL_DELAY
    var waited = Duration.ZERO
    while (true) {
        when (val outcome = read()) {
            is DeviceTokenRead.Available -> {
                // A token found on the first read logs nothing.
                if (waited > Duration.ZERO) {
                    log.info { "Device token available after $waited" }
                }
                return outcome.jwt
            }
            is DeviceTokenRead.Unavailable -> {
                log.warn(outcome.cause) { "Device token unavailable: ${outcome.reason}" }
                // Thrown at once, even if time remains, because waiting cannot fix an unreadable,
                // unparsable or expiring token.
                throw DeviceTokenUnavailableException(outcome.reason, outcome.cause)
            }
            is DeviceTokenRead.Provisioning -> {
                // A null timeout skips this check, so only Available or Unavailable ends the loop
                // then.
                if (timeout != null && waited >= timeout) {
                    log.error { "Gave up waiting for the device token after $waited: ${outcome.reason}" }
                    throw DeviceTokenUnavailableException(
                        "${outcome.reason} — still waiting after $waited",
                    )
                }
                log.info { "Waiting for account-service to provision the device token: ${outcome.reason}" }
                // Never sleep past the caller's deadline.
                val step = if (timeout == null) pollDelay else minOf(pollDelay, timeout - waited)
                delay(step)
                // Counts only the slept time, not the time spent inside read(), so the real
                // elapsed time can exceed timeout.
                waited += step
                // Delays run 1s, 2s, 4s, 8s, 16s, then 30s for every later step.
                pollDelay = minOf(pollDelay * 2, MAX_POLL_DELAY)
            }
        }
    }
}

/**
 * First wait between reads; doubled after each Provisioning outcome.
 */
private val INITIAL_POLL_DELAY = 1.seconds
private val MAX_POLL_DELAY = 30.seconds

// A token expiring within this margin already counts as expired.
private val EXPIRY_BUFFER = 1.minutes
