package com.sylera.account.service.account

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context

import com.sylera.account.AriOSAccount
import com.sylera.account.EnvironmentAccounts
import com.sylera.account.service.auth0.Auth0Client
import com.sylera.iothub.IoTHub
import com.auth0.android.jwt.DecodeException
import com.diamondedge.logging.KmLog
import com.diamondedge.logging.logging
import com.dorritix.coroutines.AppDispatchers
import com.dorritix.environmentbridge.Environment

import io.ktor.client.plugins.ClientRequestException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.koin.core.annotation.Named
import org.koin.core.annotation.Provided
import org.koin.core.annotation.Single

/**
 * Provisions a silent device account for the current environment.
 *
 * Performs these steps:
 * 1. Check if a device account already exists for the current env via [EnvironmentAccounts.device]
 *    → no-op if yes
 * 2. Retrieve the device JWT from [IoTHub]. A fetch failure maps to
 *    [ProvisioningResult.Failure.DeviceServiceUnreachable]; a missing or blank JWT maps to
 *    [ProvisioningResult.Failure.DeviceIdentityNotReady].
 * 3. Register the device with the JWT → get `{email, password, created}`
 * 4. ROPC token exchange with Auth0 using the returned credentials
 * 5. Create an Android Account + store JWTs
 *
 * All steps are protected by [Mutex] to prevent concurrent provisioning.
 *
 * Registration and token failures are translated to [ProvisioningResult.Failure] via
 * [toProvisioningFailure].
 *
 * ## Testability
 * Constructor params cover every dependency; [ioTHub] defaults to a new [IoTHub].
 *
 * ## Environment source
 * [environmentAccounts] decides which environment this device is provisioned against.
 * [context] is only used to build the default [IoTHub].
 */
@Single
class DeviceAccountProvisioner(
    context: Context,
    @Provided private val auth0Client: Auth0Client,
    @param:Named(type = DeviceAccountAuth0Client::class)
    @Provided private val deviceAccountAuth0Client: Auth0Client,
    @Provided private val authenticator: AccountAuthenticator,
    @Provided private val dispatchers: AppDispatchers,
    private val environmentAccounts: EnvironmentAccounts,
    private val ioTHub: IoTHub = IoTHub(context, dispatchers),
) {

    /**
     * The account manager is taken from EnvironmentAccounts so that the existence check and the
     * add operate on the same store.
     */
    private val accountManager: AccountManager = environmentAccounts.accountManager
    private val mutex = Mutex()

    /**
     * Current environment, read live from [EnvironmentAccounts].
     */
    private val environment: Environment get() = environmentAccounts.currentEnvironment

    suspend fun ensureDeviceAccount(): ProvisioningResult {
        // The whole flow runs under one lock so two callers cannot both see no device account and
        // both register and add it; the second caller waits and then returns AlreadyExists.
        return mutex.withLock {
            // Step 0: Check if device account already exists for the current env
            val existingAccount = environmentAccounts.device()
            if (existingAccount != null) {
                log.d { "Device account already exists for env ${environment.id}" }
                // A non-local return from inside withLock still releases the mutex, so every early
                // exit below is safe to take.
                return ProvisioningResult.AlreadyExists
            }

            log.i { "No device account for env ${environment.id}, provisioning..." }

            // Step 1: Get device JWT from IoT Hub; cancellation is propagated, other errors are captured
            val jwtResult = try {
                Result.success(ioTHub.getJWT()?.accessToken)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            jwtResult.exceptionOrNull()?.let { e ->
                log.e(e) { "Failed to fetch device JWT from device-agent." }
                return ProvisioningResult.Failure.DeviceServiceUnreachable
            }
            // A successful fetch can still yield null, either when getJWT returns null or when it
            // has no access token; blank is handled the same way because neither can be sent for
            // registration.
            val deviceJWT = jwtResult.getOrNull()
            if (deviceJWT.isNullOrBlank()) {
                log.w { "Unable to get device JWT from IoT Hub" }
                return ProvisioningResult.Failure.DeviceIdentityNotReady
            }
            log.d { "Got device JWT from IoT Hub" }

            // Step 2: Register device with backend (get auto-generated credentials)
            val registerResult = auth0Client.registerDevice(deviceJWT)
            // Registration and ROPC failures share one mapping: a Ktor 4xx becomes DeviceRejected,
            // anything else becomes ServerUnavailable.
            val registerResponse = registerResult.getOrElse { e ->
                val failure = e.toProvisioningFailure()
                log.w(e) { "Device registration failed \u2192 $failure" }
                return failure
            }
            log.d { "Device registered (created=${registerResponse.created})" }

            // Step 3: Authenticate with Auth0 via ROPC (uses device-scoped credentials)
            val tokenResult = deviceAccountAuth0Client.authenticate(
                registerResponse.email,
                registerResponse.password,
            )
            val tokenResponse = tokenResult.getOrElse { e ->
                val failure = e.toProvisioningFailure()
                log.w(e) { "Auth0 ROPC failed \u2192 $failure" }
                return failure
            }
            log.d { "Auth0 ROPC successful" }

            // Step 4: Create local Android Account
            val account = Account(AriOSAccount.deviceAccountName(environment), "com.sylera.account.device")
            // addAccountExplicitly returns false when the account cannot be added, for example
            // when an account with this name and type already exists; no tokens have been stored
            // yet, so there is nothing to undo.
            val success = accountManager.addAccountExplicitly(account, null, null)

            if (!success) {
                log.w { "addAccountExplicitly returned false for device account" }
                return ProvisioningResult.Failure.LocalAccountError
            }
            // The environment id is recorded on the account. It is read again from the live
            // environment, so a switch in the middle of the flow could store a different id than
            // the one checked at the top.
            accountManager.setUserData(account, "environment", environment.id)

            // Step 5: Store JWTs
            // Malformed tokens here mean Auth0 returned something whose payload isn't valid
            // Base64 / decodable JSON — a config/contract problem, not a transient server
            // error. Fail loud (permanent) instead of leaking an uncaught exception.
            try {
                authenticator.updateAccount(account, tokenResponse.accessToken, tokenResponse.idToken)
            } catch (e: DecodeException) {
                log.e(e) { "Auth0 returned a malformed JWT — permanent misconfig" }
                // The account was already added above, so a token that cannot be stored must also
                // remove it; otherwise the next call would see an existing device account and
                // return AlreadyExists without ever holding valid tokens.
                accountManager.removeAccountExplicitly(account)
                return ProvisioningResult.Failure.InvalidCredentials
            } catch (e: IllegalArgumentException) {
                log.e(e) { "Auth0 JWT missing required claims — permanent misconfig" }
                accountManager.removeAccountExplicitly(account)
                return ProvisioningResult.Failure.InvalidCredentials
            } catch (e: IllegalStateException) {
                log.e(e) { "JWT parse failed (require failed) — permanent" }
                accountManager.removeAccountExplicitly(account)
                return ProvisioningResult.Failure.InvalidCredentials
            }

            // Store refresh token separately
            tokenResponse.refreshToken?.let { refreshToken ->
                authenticator.storeRefreshToken(account, refreshToken)
            }

            log.i { "Device account provisioned (env=${environment.id})" }
            return ProvisioningResult.Success
        }
    }

    /**
     * Map a provisioning failure cause to a [ProvisioningResult]. Two buckets only:
     *
     * - 4xx from Ktor ([ClientRequestException]) → [ProvisioningResult.Failure.DeviceRejected].
     * - Everything else → [ProvisioningResult.Failure.ServerUnavailable].
     */
    private fun Throwable.toProvisioningFailure(): ProvisioningResult.Failure = when (this) {
        is ClientRequestException -> ProvisioningResult.Failure.DeviceRejected
        else -> ProvisioningResult.Failure.ServerUnavailable
    }

    companion object {
        private val log: KmLog = logging("DeviceAccountProvisioner")
    }
}
