// Stand-in for the Kotlin Multiplatform OIDC client (org.dortario.multiplatform.oidc), which no
// registry serves: discovery, the authorization-code request with PKCE, and the code exchange,
// over the HttpClient it is given. Only the members that the companion module calls.
package org.dortario.multiplatform.oidc

import io.ktor.client.HttpClient
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Parameters
import io.ktor.http.isSuccess
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class OpenIdConnectClientConfig(
    val discoveryUri: String,
    val clientId: String,
    val scope: String,
    val redirectUri: String,
)

@Serializable
class OpenIdConfiguration(
    @SerialName("authorization_endpoint") val authorizationEndpoint: String,
    @SerialName("token_endpoint") val tokenEndpoint: String,
)

@Serializable
class AccessTokenResponse(
    val access_token: String,
    val refresh_token: String? = null,
    val id_token: String? = null,
    val expires_in: Long? = null,
)

class OpenIdConnectException(message: String) : Exception(message)

class DefaultOpenIdConnectClient(val config: OpenIdConnectClientConfig, private val httpClient: HttpClient) {
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun discover(): OpenIdConfiguration =
        json.decodeFromString(OpenIdConfiguration.serializer(), httpClient.get(config.discoveryUri).bodyAsText())

    /** Exchanges an authorization [code] for tokens, proving the request with [codeVerifier]. */
    suspend fun exchangeToken(code: String, codeVerifier: String): AccessTokenResponse {
        val response = httpClient.submitForm(discover().tokenEndpoint, Parameters.build {
            append("grant_type", "authorization_code")
            append("client_id", config.clientId)
            append("code", code)
            append("code_verifier", codeVerifier)
            append("redirect_uri", config.redirectUri)
        })
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw OpenIdConnectException("Token request failed: ${response.status} $body")
        return json.decodeFromString(AccessTokenResponse.serializer(), body)
    }
}
