/*
 * Sends three device calls to a server: an enrollment-state lookup, a logout report and a device
 * enrollment. The base address comes from originProvider, which is read again on every request.
 * Each call switches to the IO dispatcher, adds a path from the companion object to that origin
 * and sends the device token as a Bearer header. The fetch and enroll calls decode the response
 * body and wrap the outcome in Result, while the logout call returns the raw HttpResponse and lets
 * its exceptions reach the caller.
 */
package com.sylera.account.service.subscriptionmanager

import com.sylera.account.service.subscriptionmanager.model.EnrollDeviceRequest
import com.sylera.account.service.subscriptionmanager.model.EnrollDeviceResponse
import com.sylera.account.service.subscriptionmanager.model.EnrollmentStateResponse
import com.sylera.account.service.subscriptionmanager.model.UserLogoutRequest
import com.dorritix.coroutines.AppDispatchers

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.path
import io.ktor.http.takeFrom

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withContext

class SubscriptionManagerClient(
    private val originProvider: () -> String,
    private val dispatchers: AppDispatchers,
    private val httpClient: HttpClient,
) {
    /**
     * Network errors and body-decoding errors both come back as Result.failure, so callers never
     * need a try block for them.
     */
    suspend fun fetchEnrollmentState(
        workspaceId: String,
        deviceToken: String,
    ): Result<EnrollmentStateResponse> {
        return withContext(dispatchers.IO) {
            try {
                val response = httpClient.get {
                    url {
                        // Because the origin is read per request, a changed origin applies to the
                        // next call without rebuilding this client.
                        takeFrom(originProvider())
                        path(ENROLLMENT_STATE_PATH)
                        // The workspace id goes in the query string, so the final URL looks like
                        // origin/v1/devices/enrollment-state?workspaceId=value.
                        parameters.append(WORKSPACE_ID_PARAM, workspaceId)
                    }
                    bearerAuth(deviceToken)
                }.body<EnrollmentStateResponse>()
                Result.success(response)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                Result.failure(error)
            }
        }
    }

    /**
     * Reports device-local sign-out. [deviceToken] is sent as a Bearer token in the Authorization header.
     */
    suspend fun reportUserLogout(requestBody: UserLogoutRequest?, deviceToken: String): HttpResponse {
        // No status check or body decoding happens here, so the caller must inspect the returned
        // response itself.
        return withContext(dispatchers.IO) {
            httpClient.post {
                url {
                    takeFrom(originProvider())
                    path(USER_LOGOUT_PATH)
                }
                contentType(ContentType.Application.Json)
                bearerAuth(deviceToken)
                setBody(requestBody)
            }
        }
    }

    suspend fun enrollDevice(
        deviceId: String,
        requestBody: EnrollDeviceRequest?,
        deviceToken: String,
    ): Result<EnrollDeviceResponse> {
        return withContext(dispatchers.IO) {
            try {
                val response = httpClient.post {
                    url {
                        takeFrom(originProvider())
                        path(enrollPath(deviceId))
                    }
                    contentType(ContentType.Application.Json)
                    bearerAuth(deviceToken)
                    setBody(requestBody)
                }.body<EnrollDeviceResponse>()
                Result.success(response)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                Result.failure(error)
            }
        }
    }

    companion object {
        internal const val ENROLLMENT_STATE_PATH = "/v1/devices/enrollment-state"
        internal const val USER_LOGOUT_PATH = "/v1/devices/user-logout-event"
        internal const val WORKSPACE_ID_PARAM = "workspaceId"

        /**
         * The device id is put straight into the path, so enrollPath("abc") gives
         * "/v1/devices/abc/enroll".
         */
        internal fun enrollPath(deviceId: String): String {
            return "/v1/devices/$deviceId/enroll"
        }
    }
}
