@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dorritix.networking

import com.dorritix.common.runCatchingCooperatively
import com.diamondedge.logging.KmLog
import com.diamondedge.logging.KmLogging
import com.diamondedge.logging.logging
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.serialization.Serializable

// Allow camelCase for JSON property names and unused constructors.
@Suppress("PropertyName", "unused")
// Manage the REST API operations of the Foresight cloud.
class ForesightClient(
    private val httpClient: HttpClient,
    foresightEnvironment: ForesightEnvironment,
) {
    companion object {
        private val log: KmLog = logging()

        enum class ForesightEnvironment {
            PRODUCTION,
            STAGING
        }
    }

    @Serializable
    private data class Device(
        val serialNumber: String,
        val name: String? = null,
        val email: String? = null,
    )

    @Serializable
    private data class RegistrationRequest(
        val devices: List<Device>,
    )

    /**
     * The environment is fixed at construction, and every request URL is built from this base.
     */
    val baseUrl = when (foresightEnvironment) {
        ForesightEnvironment.PRODUCTION -> "https://foresight.example"
        ForesightEnvironment.STAGING -> "https://foresight-staging.example"
    }

    /**
     * Determine whether the device is registered with the Foresight cloud.
     *
     * @param serialNumber The device serial number, required property.
     *
     * @return true when the device is registered, false when not, failure otherwise.
     */
    suspend fun isDeviceRegistered(serialNumber: String) = runCatchingCooperatively {
        // The serial number is put into the path as given, with no encoding applied here.
        val response = httpClient.get("$baseUrl/api/v1/devices/registration/${serialNumber}")
        if (KmLogging.isLoggingDebug) {
            log.debugApi(log.tagName, "Is device registered response status: ${response.status}")
        }

        when (response.status) {
            // Only 204 and 404 give an answer. Any other status becomes a failure carrying the
            // status and body.
            HttpStatusCode.NoContent -> true // 204: The device is registered.
            HttpStatusCode.NotFound -> false // 404: The device is not registered with the Foresight cloud.
            else -> error("Unexpected response: ${response.status} - ${response.bodyAsText()}")
        }
    }

    /**
     * Register the specified device.
     *
     * NOTE: Requires the account access token.
     *
     * @param serialNumber The device serial number, required property.
     * @param name The (human-friendly) name to display for this device, required property.
     * @param accessToken The account access token, required property.
     *
     * @return success when the device has been registered, failure otherwise.
     */
    suspend fun registerDevice(serialNumber: String, name: String, accessToken: String) = runCatchingCooperatively {
        val request = RegistrationRequest(
            listOf(
                Device(
                    serialNumber = serialNumber,
                    name = name,
                ),
            )
        )
        // The JSON is encoded once so the same text is both sent and logged.
        val requestJson = baseJson.encodeToString(request)
        val response = httpClient.post("$baseUrl/api/v1/devices") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            setBody(requestJson)
        }
        // The response body is only read here when debug logging is on, so the body text is
        // fetched before the later checks read it again.
        if (KmLogging.isLoggingDebug) {
            log.debugApi(
                log.tagName,
                "Register device $requestJson response: status: ${response.status} body: ${response.bodyAsText()}"
            )
        }

        // A 409 is treated as success only when its body is a JSON array of strings containing
        // this serial number. A conflict for other serial numbers falls through and fails.
        if (response.status == HttpStatusCode.Conflict)
        {
            // If the conflict body is not a JSON string list, decoding throws and the call returns
            // a failure.
            val responseBodyJson = baseJson.decodeFromString<List<String>>(response.bodyAsText())
            if (responseBodyJson.contains(serialNumber))
            {
                // 409: The device is already registered with the Foresight cloud.
                return@runCatchingCooperatively response
            }
        }

        // Any status other than 200 fails the result here, including a 409 whose body does not
        // list this serial number, because require throws inside runCatchingCooperatively.
        require(response.status == HttpStatusCode.OK)
        response
    }
}
