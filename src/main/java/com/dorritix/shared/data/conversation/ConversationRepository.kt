/*
 * Fetches one page of conversations from a remote endpoint with Ktor and returns it as a Result.
 * fetchConversations sends a GET through fetch; on a 401 it refreshes the token once and repeats
 * the request, then parseResponse rejects non-200 statuses and decodes the body. Thrown errors
 * become ConversationError values, except cancellation, which is rethrown.
 */
package com.dorritix.shared.data.conversation

import com.diamondedge.logging.logging
import com.dorritix.shared.auth.Auth0TokenRepository
import com.dorritix.shared.auth.SupabaseConfig
import com.dorritix.shared.di.json
import com.dorritix.shared.domain.model.errors.ConversationError
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.SerializationException
import java.util.concurrent.CancellationException

class ConversationRepository(
    private val httpClient: HttpClient,
    private val auth0TokenRepo: Auth0TokenRepository,
) {
    companion object {
        private val log = logging("ConversationRepository")
        private val baseUrl = "${SupabaseConfig.FUNCTIONS_URL}/chats"
    }

    suspend fun fetchConversations(
        accessToken: String,
        limit: Int = 20,
        offset: Int = 0,
    ): Result<ConversationsResponse> {
        return try {
            log.d { "Fetching conversations limit=$limit offset=$offset from $baseUrl" }
            // First attempt with current token
            val response = fetch(limit, offset, accessToken)

            if (response.status == HttpStatusCode.Unauthorized) {
                log.d { "Got 401, refreshing token and retrying" }
                // A failed refresh throws here and is turned into a failure by the catch blocks
                // below.
                val newToken = auth0TokenRepo.refreshAccessToken().getOrThrow()
                // Only one retry is made: a second 401 reaches parseResponse and becomes
                // HttpError(401).
                val retryResponse = fetch(limit, offset, newToken)
                parseResponse(retryResponse)
            } else {
                parseResponse(response)
            }
        } catch (e: ConversationError) {
            Result.failure(e)
        } catch (e: SerializationException) {
            log.e { "Parse error: ${e.message}" }
            Result.failure(ConversationError.ParseError(e))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.e { "Network error: ${e.message}" }
            Result.failure(ConversationError.NetworkError(e))
        }
    }

    private suspend fun parseResponse(response: HttpResponse): Result<ConversationsResponse> {
        // The body is read before the status check so it can be logged on failure.
        val body = response.bodyAsText()
        if (response.status != HttpStatusCode.OK) {
            log.e { "Bad status: ${response.status}, body=$body" }
            return Result.failure(ConversationError.HttpError(response.status.value))
        }
        log.d { "Response status=${response.status}, body length=${body.length}" }
        // A malformed body throws SerializationException, which fetchConversations maps to
        // ParseError.
        val parsed = json.decodeFromString<ConversationsResponse>(body)
        return Result.success(parsed)
    }

    private suspend fun fetch(limit: Int, offset: Int, token: String): HttpResponse =
        httpClient.get(baseUrl) {
            // Every request carries both the anon API key and the user's bearer token.
            header("apikey", SupabaseConfig.ANON_KEY)
            bearerAuth(token)
            parameter("limit", limit)
            parameter("offset", offset)
        }
}
