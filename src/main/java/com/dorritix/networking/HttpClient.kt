/*
 * Builds Ktor HTTP clients on the OkHttp engine. The base client uses 30-second timeouts, retries
 * failed calls, logs full traffic only in debug mode, and turns every status above 299 into an
 * exception that is logged and thrown. Retried 5xx responses are reported through
 * consumeBodyAndLogFailure, which reads the body on a background coroutine. The JSON client adds a
 * default JSON content type and content negotiation with baseJson.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dorritix.networking

import com.diamondedge.logging.KmLog
import com.diamondedge.logging.KmLogging
import com.diamondedge.logging.logging
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.logging.LoggingFormat
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.request
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds
import kotlin.time.toJavaDuration

private val log = logging("HTTP-CLIENT")

internal fun baseClient(debug: Boolean) = HttpClient(OkHttp) {
    engine {
        config {
            // 30 second timeouts
            connectTimeout(30.seconds.toJavaDuration())
            readTimeout(30.seconds.toJavaDuration())
            writeTimeout(30.seconds.toJavaDuration())
        }
    }

    // Retry plugin.
    install(HttpRequestRetry) {
        retryOnException() // apply retry for any non-null exceptions
        // Up to three retries after the first attempt, so a call is sent at most four times.
        maxRetries = 3
        // Any status of 500 or above is retried, and the failed response is logged first.
        retryIf { request, response -> // retry for server errors
            (response.status.value >= 500).also { shouldRetry ->
                if (shouldRetry) response.consumeBodyAndLogFailure(log)
            }
        }
        // retryCount counts retries, so the first retry carries x-retry-count 1.
        modifyRequest { request -> // add header to indicate retry count
            request.headers.append("x-retry-count", retryCount.toString())
        }
    }
    if (debug) {
        // logging plugin
        install(Logging) {
            format = LoggingFormat.OkHttp
            level = LogLevel.ALL
            logger = object : Logger {
                override fun log(message: String) {
                    // The debug check keeps full request dumps out of the log unless debug logging
                    // is on.
                    if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, message)
                }
            }
        }
    }

    // Exception handler plugin
    HttpResponseValidator {
        validateResponse { response ->
            val statusCode = response.status
            // Any status above 299 fails, so a 304 or 302 that reaches this point also throws.
            if (statusCode.value > 299) {
                val body = response.bodyAsText()
                // Every 4xx, 429 Too Many Requests included, is the client's error.
                val error = when (statusCode) {
                    in HttpStatusCode.BadRequest..HttpStatusCode(499, "") -> {
                        ClientRequestException(response, body)
                    }
                    in HttpStatusCode.InternalServerError..HttpStatusCode.VersionNotSupported -> {
                        ServerResponseException(response, body)
                    }
                    else -> {
                        ResponseException(response, body)
                    }
                }
                // Logging before the throw records each failed request even if the caller swallows
                // the exception.
                if (KmLogging.isLoggingError) log.errorApi(log.tagName, "Failed to request ${response.request}", error)
                throw error
            }
        }
    }
}

fun HttpResponse.consumeBodyAndLogFailure(log: KmLog) {
    // The identity hash ties the immediate debug line to the delayed line that carries the body.
    val requestId = System.identityHashCode(request)
    if (KmLogging.isLoggingWarning) log.warnApi(log.tagName, "Failed $request. Will retry", null)
    if (KmLogging.isLoggingDebug) {
        val debugTag = log.tagName
        // The body is read in a coroutine that outlives this call, so the notice below may print
        // first.
        GlobalScope.launch {
            val body = bodyAsText()
            // The level is checked again because it may have changed by the time the body arrives.
            if (KmLogging.isLoggingDebug) {
                log.debugApi(log.tagName,"Failed request($requestId) $request: $body")
            }
        }
        log.debugApi(debugTag,"Body for request($requestId) $request will be displayed when ready")
    }
}

fun jsonClient(debug: Boolean) = baseClient(debug).config {
    defaultRequest {
        // Call API using the 'Content-Type:application/json' header.
        header(HttpHeaders.ContentType, ContentType.Application.Json)
    }
    // Install JSON Content negotiation plugin.
    install(ContentNegotiation) {
        json(baseJson)
    }
}
