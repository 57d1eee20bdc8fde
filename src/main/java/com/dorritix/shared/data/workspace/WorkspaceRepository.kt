@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dorritix.shared.data.workspace

import com.diamondedge.logging.KmLogging
import com.diamondedge.logging.logging
import com.dorritix.shared.auth.Auth0TokenRepository
import com.dorritix.shared.config.SubscriptionManagerConfig
import com.dorritix.shared.di.json
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/**
 * Fetches the workspaces the signed-in user belongs to from the subscription manager's
 * sponsorship service (`GET /v1/sponsorship/my-workspaces`).
 *
 * The endpoint authenticates with the Auth0 access token, so the caller must supply it. On a
 * 401 the request is retried once with a freshly refreshed access token via [Auth0TokenRepository].
 */
class WorkspaceRepository(
    private val httpClient: HttpClient,
    private val auth0TokenRepository: Auth0TokenRepository,
) {

    companion object {
        private const val PATH = "/v1/sponsorship/my-workspaces"
        private val log = logging("WorkspaceRepository")
    }

    /** Returns the user's workspaces, or a failure describing what went wrong. */
    suspend fun fetchMyWorkspaces(accessToken: String): Result<List<Workspace>> = try {
        val url = SubscriptionManagerConfig.BASE_URL + PATH
        // The guard skips building the message string when debug logging is off.
        if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "Fetching workspaces from $url")
        var response = httpClient.prepareGet { url(url); bearerAuth(accessToken) }.execute()
        // Only one retry is made: if the refreshed token also gets a 401, the status check below
        // turns it into a failure instead of looping.
        if (response.status == HttpStatusCode.Unauthorized) {
            if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "Workspaces request unauthorized, refreshing the token and retrying")
            // A failed refresh throws here and becomes the returned failure, so no second request
            // is sent.
            val refreshed = auth0TokenRepository.refreshAccessToken().getOrThrow()
            response = httpClient.prepareGet { url(url); bearerAuth(refreshed) }.execute()
        }
        if (!response.status.isSuccess()) error("Workspaces request failed with status ${response.status.value}")
        // Any 2xx reaches this point; a body that does not decode as MyWorkspacesResponse throws
        // and is returned as a failure.
        val workspaces = json.decodeFromString<MyWorkspacesResponse>(response.bodyAsText()).workspaces
        if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "Loaded ${workspaces.size} workspaces")
        Result.success(workspaces)
    } catch (e: CancellationException) {
        // Rethrown rather than wrapped so coroutine cancellation still propagates; the Throwable
        // catch below would otherwise turn it into a failed Result.
        throw e
    } catch (throwable: Throwable) {
        Result.failure(throwable)
    }
}
