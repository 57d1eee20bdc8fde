// Stand-ins, on this machine, for the servers the account service talks to: the sign-in service
// (device registration, password, device-code and refresh grants), the subscription manager
// (enrollment, user-logout events), the entitlement catalog and Supabase's device_pairing_codes
// table. One HTTPS server answers for all of them; `start()` points the app at it through
// EnvironmentDefinition's host setting and makes this JVM trust its self-signed certificate. Every answer is computed from the
// requests and from what earlier requests stored; `approve`/`deny` stand for the person who enters
// a user code on the login page, and `browserUser` for the one who signs in on the hosted login page
// (the authorization-code flow with PKCE, its ID token signed with RS256 and published as a JWKS).
package servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.sylera.account.service.environment.EnvironmentDefinition
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class AccountServers private constructor(private val server: HttpsServer) : AutoCloseable {
    /** A person who signs in on the login page: the claims their tokens carry. */
    data class User(
        val id: String,
        val name: String,
        val email: String,
        val features: String = "ari.voice ari.advanced",
        val tier: String = "pro",
        val workspaceId: String? = null,
        val workspaceName: String? = null,
    )

    /** A workspace that the subscription manager knows; [allowsDevices] false refuses enrollment. */
    data class Workspace(val id: String, val name: String, val tier: String, val allowsDevices: Boolean = true, val federatedLoginDisabled: Boolean = false)

    private class DeviceCode(val userCode: String, val deviceId: String?, val expiresAt: Long, val interval: Long) {
        @Volatile var user: User? = null
        @Volatile var denial: String? = null
        @Volatile var lastPoll = 0L
    }

    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val random = SecureRandom()
    private val deviceCodes = ConcurrentHashMap<String, DeviceCode>()
    private class AuthorizationCode(val user: User, val challenge: String, val clientId: String, val nonce: String?)
    private val authorizationCodes = ConcurrentHashMap<String, AuthorizationCode>()
    private val signingKey = java.security.KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    /** Who signs in on the hosted login page that the browser opens. */
    @Volatile var browserUser: User? = null
    private val refreshTokens = ConcurrentHashMap<String, JsonObject>()

    /** device id -> the workspace it is enrolled in. */
    val enrollments = ConcurrentHashMap<String, String>()
    val workspaces = ConcurrentHashMap<String, Workspace>()
    /** The user's conversations with the assistant, newest first, that Supabase's chats function pages through. */
    val chats = java.util.concurrent.CopyOnWriteArrayList<Pair<String, String>>()
    /** The Firebase Remote Config template's values. */
    val remoteConfig = ConcurrentHashMap<String, String>()
    /** The entitlement catalog: tier -> the grants it lists; none given, none is served. */
    val catalogTiers = ConcurrentHashMap<String, List<String>>()
    /** Supabase device_pairing_codes: code -> device id. */
    val pairingCodes = ConcurrentHashMap<String, String>()
    /** The user-logout events received, as (userCloudId, workspace). */
    val logoutEvents = mutableListOf<Pair<String, String?>>()
    /** How long a device code lives, in seconds. */
    var deviceCodeLifetime = 600L

    val host: String get() = "localhost:${server.address.port}"

    fun approve(userCode: String, user: User) = codeFor(userCode).let { it.user = user }

    /** Denies the login with [code], a deny reason's wire name. */
    fun deny(userCode: String, code: String) = codeFor(userCode).let { it.denial = code }

    /** Makes the stored refresh tokens invalid, as a revoked session. */
    fun revokeRefreshTokens() = refreshTokens.clear()

    private fun codeFor(userCode: String) = deviceCodes.values.first { it.userCode == userCode }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes().decodeToString()
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        when {
            path == "/authorize" -> authorize(ex)
            path == "/.well-known/jwks.json" -> ex.send(200, jwks())
            // Names the issuer and endpoints only; OpenID Connect Discovery also requires
            // response_types_supported, subject_types_supported and
            // id_token_signing_alg_values_supported, which are missing here.
            path == "/.well-known/openid-configuration" -> ex.send(200, buildJsonObject {
                put("issuer", "https://$host/"); put("authorization_endpoint", "https://$host/authorize")
                put("token_endpoint", "https://$host/oauth/token"); put("userinfo_endpoint", "https://$host/userinfo")
                put("jwks_uri", "https://$host/.well-known/jwks.json")
            }.toString())
            path == "/v1/sponsorship/my-workspaces" -> {
                if (bearer == null || !verified(bearer)) return ex.send(401, "{}")
                ex.send(200, buildJsonObject {
                    put("workspaces", JsonArray(workspaces.values.map { w ->
                        buildJsonObject { put("id", w.id); put("shortName", w.name); put("subscriptionPlan", w.tier); put("federatedLoginDisabled", w.federatedLoginDisabled) }
                    }))
                }.toString())
            }
            path == "/functions/v1/chats" -> {
                if (bearer == null || !verified(bearer) || ex.requestHeaders.getFirst("apikey") == null) return ex.send(401, "{}")
                val query = form(ex.requestURI.rawQuery ?: "")
                val limit = query.str("limit")?.toInt() ?: 20
                val offset = query.str("offset")?.toInt() ?: 0
                ex.send(200, buildJsonObject {
                    put("chats", JsonArray(chats.drop(offset).take(limit).map { (id, title) -> buildJsonObject { put("id", id); put("title", title) } }))
                    put("total", chats.size); put("limit", limit); put("offset", offset)
                }.toString())
            }
            // Answers every project with state UPDATE, even when remoteConfig is empty, and checks
            // no credentials; Firebase's fetch can also answer NO_CHANGE, NO_TEMPLATE or
            // EMPTY_CONFIG.
            path.startsWith("/v1/projects/") && path.endsWith("/namespaces/firebase:fetch") -> ex.send(200, buildJsonObject {
                put("entries", JsonObject(remoteConfig.mapValues { JsonPrimitive(it.value) })); put("state", "UPDATE")
            }.toString())
            path == "/v1/entitlements/catalog" && catalogTiers.isNotEmpty() -> ex.send(200, JsonObject(catalogTiers.mapValues { (_, grants) ->
                buildJsonObject { put("grants", JsonArray(grants.map(::JsonPrimitive))) }
            }).toString())
            path == "/userinfo" -> {
                // Unlike an OpenID Connect userinfo endpoint, this one still answers an expired
                // token, since claims never reads exp.
                val claims = claims(bearer) ?: return ex.send(401, "{}")
                ex.send(200, JsonObject(claims.filterKeys { it in setOf("sub", "name", "email") }).toString())
            }
            path == "/oauth/device/code" -> deviceCode(ex, Json.parseToJsonElement(body).jsonObject)
            path == "/oauth/token" -> token(ex, if (body.startsWith("{")) Json.parseToJsonElement(body).jsonObject else form(body))
            path == "/v1/devices/register" -> register(ex, bearer)
            path == "/rest/v1/device_pairing_codes" && ex.requestMethod == "POST" -> {
                // Supabase's REST API also requires an apikey header; here the only check is for a
                // bearer token with a deviceId claim.
                if (claims(bearer)?.get("deviceId") == null) return ex.send(401, """{"message":"device token required"}""")
                Json.parseToJsonElement(body).let { if (it is JsonArray) it else JsonArray(listOf(it)) }.forEach {
                    pairingCodes[it.jsonObject.str("code")!!] = it.jsonObject.str("device_id")!!
                }
                ex.send(201, "")
            }
            path == "/v1/devices/enrollment-state" -> enrollmentState(ex, bearer)
            path.matches(Regex("/v1/devices/[^/]+/enroll")) -> enroll(ex, path.split("/")[3], bearer, Json.parseToJsonElement(body).jsonObject)
            path == "/v1/devices/user-logout-event" -> {
                if (claims(bearer) == null) return ex.send(401, "{}")
                val request = Json.parseToJsonElement(body).jsonObject
                synchronized(logoutEvents) { logoutEvents += request.str("userCloudId")!! to request.str("workspace") }
                ex.send(204, "")
            }
            else -> ex.send(404, """{"error":"not_found"}""")
        }
    }

    private fun deviceCode(ex: HttpExchange, request: JsonObject) {
        val pairing = request.str("scope")?.split(" ")?.firstOrNull { it.startsWith("pairing:") }?.removePrefix("pairing:")
        val userCode = (1..8).map { "BCDFGHJKLMNPQRSTVWXZ"[random.nextInt(20)] }.joinToString("").chunked(4).joinToString("-")
        val deviceCode = token(24)
        deviceCodes[deviceCode] = DeviceCode(userCode, pairing?.let(pairingCodes::get), now() + deviceCodeLifetime, 1)
        ex.send(200, buildJsonObject {
            put("device_code", deviceCode)
            put("user_code", userCode)
            // Nothing here serves /activate, so both verification links answer 404; approve and
            // deny do what a person on that page would.
            put("verification_uri", "https://$host/activate")
            put("verification_uri_complete", "https://$host/activate?user_code=$userCode")
            put("expires_in", deviceCodeLifetime)
            put("interval", 1)
        }.toString())
    }

    private fun token(ex: HttpExchange, request: JsonObject) {
        when (request.str("grant_type")) {
            "password" -> {
                val email = request.str("username") ?: ""
                val deviceId = email.substringBefore("@")
                if (request.str("password") != password(deviceId)) return ex.deny("invalid_grant", "Wrong email or password.")
                ex.send(200, tokens(deviceClaims(deviceId)))
            }
            "refresh_token" -> {
                val subject = refreshTokens.remove(request.str("refresh_token") ?: "")
                    ?: return ex.deny("invalid_grant", "Unknown or invalid refresh token.")
                ex.send(200, tokens(JsonObject(subject - "exp" - "iat" - "jti")))
            }
            "urn:ietf:params:oauth:grant-type:device_code" -> {
                val code = deviceCodes[request.str("device_code") ?: ""] ?: return ex.deny("invalid_grant", "Unknown device code")
                val polledAt = System.currentTimeMillis()
                val tooSoon = polledAt - code.lastPoll < code.interval * 1000 / 2
                code.lastPoll = polledAt
                val user = code.user
                when {
                    now() > code.expiresAt -> ex.deny("expired_token", "The device code expired", 403)
                    code.denial != null -> ex.deny("access_denied", """{"code":"${code.denial}"}""", 403)
                    user == null && tooSoon -> ex.deny("slow_down", "Poll less often", 429)
                    user == null -> ex.deny("authorization_pending", "User has yet to authorize", 403)
                    else -> {
                        deviceCodes.remove(request.str("device_code"))
                        ex.send(200, tokens(userClaims(user, code.deviceId)))
                    }
                }
            }
            "authorization_code" -> {
                // Only the code and the PKCE verifier are checked; unlike OAuth 2.0, the
                // redirect_uri and client_id of this request are not compared with those of the
                // authorize request.
                val code = authorizationCodes.remove(request.str("code") ?: "") ?: return ex.deny("invalid_grant", "Invalid authorization code")
                val verifier = request.str("code_verifier") ?: ""
                // code_challenge_method is never read: the verifier is always hashed as S256, so a
                // plain challenge, which PKCE also allows, never matches.
                val challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(java.security.MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
                if (challenge != code.challenge) return ex.deny("invalid_grant", "Failed to verify code verifier")
                val claims = userClaims(code.user, null)
                val now = now()
                val idToken = buildJsonObject {
                    claims.forEach { (k, v) -> put(k, v) }
                    put("iss", "https://$host/"); put("aud", code.clientId); put("iat", now); put("exp", now + 3600)
                    code.nonce?.let { put("nonce", it) }
                }
                val tokens = Json.parseToJsonElement(tokens(claims)).jsonObject
                ex.send(200, JsonObject(tokens + ("id_token" to JsonPrimitive(rs256(idToken)))).toString())
            }
            else -> ex.deny("unsupported_grant_type", "")
        }
    }

    /** The hosted login page: the browser user signs in and is sent back to the app with a code. */
    private fun authorize(ex: HttpExchange) {
        // No page is shown: a set browserUser is signed in at once and redirected, and an unset
        // one gets a 401 with a JSON body; response_type is never read and redirect_uri is not
        // checked against registered callbacks, as a real sign-in server would check it.
        val query = form(ex.requestURI.rawQuery ?: "")
        // a login for a workspace signs the user in to that workspace
        val user = (browserUser ?: return ex.send(401, "{}")).let { user ->
            query.str("login_hint")?.removePrefix("workspace:")?.let { id -> user.copy(workspaceId = id, workspaceName = workspaces[id]?.name) } ?: user
        }
        val code = token(16)
        authorizationCodes[code] = AuthorizationCode(user, query.str("code_challenge") ?: "", query.str("client_id") ?: "", query.str("nonce"))
        // With no state in the request this adds state=null, where OAuth 2.0 returns state only
        // when the client sent one; a missing redirect_uri likewise becomes null.
        ex.responseHeaders.add("Location", "${query.str("redirect_uri")}?code=$code&state=${query.str("state")}")
        ex.sendResponseHeaders(302, -1)
        ex.close()
    }

    private fun form(text: String) = JsonObject(text.split("&").filter { "=" in it }.associate {
        java.net.URLDecoder.decode(it.substringBefore("="), "UTF-8") to JsonPrimitive(java.net.URLDecoder.decode(it.substringAfter("="), "UTF-8"))
    })

    private fun jwks(): String {
        val key = signingKey.public as java.security.interfaces.RSAPublicKey
        fun b64(n: java.math.BigInteger) = Base64.getUrlEncoder().withoutPadding().encodeToString(n.toByteArray().dropWhile { it == 0.toByte() }.toByteArray())
        return buildJsonObject {
            put("keys", JsonArray(listOf(buildJsonObject {
                put("kty", "RSA"); put("use", "sig"); put("alg", "RS256"); put("kid", "standin"); put("n", b64(key.modulus)); put("e", b64(key.publicExponent))
            })))
        }.toString()
    }

    private fun rs256(claims: JsonObject): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = buildJsonObject { put("alg", "RS256"); put("typ", "JWT"); put("kid", "standin") }
        val unsigned = encoder.encodeToString(header.toString().toByteArray()) + "." + encoder.encodeToString(claims.toString().toByteArray())
        val signature = java.security.Signature.getInstance("SHA256withRSA").apply { initSign(signingKey.private); update(unsigned.toByteArray()) }.sign()
        return unsigned + "." + encoder.encodeToString(signature)
    }

    private fun register(ex: HttpExchange, iotToken: String?) {
        val deviceId = claims(iotToken)?.str("deviceId") ?: return ex.send(401, """{"error":"invalid IoT token"}""")
        val created = enrolledDevices.add(deviceId)
        ex.send(200, buildJsonObject {
            put("created", created)
            put("email", "$deviceId@devices.ari-account.example")
            put("password", password(deviceId))
        }.toString())
    }

    private val enrolledDevices = ConcurrentHashMap.newKeySet<String>()

    private fun enrollmentState(ex: HttpExchange, bearer: String?) {
        val deviceId = claims(bearer)?.str("deviceId") ?: return ex.send(401, "{}")
        val workspace = workspaces[ex.requestURI.query?.substringAfter("workspaceId=")] ?: return ex.send(404, "{}")
        val enrolledIn = enrollments[deviceId]
        ex.send(200, buildJsonObject {
            put("deviceId", deviceId)
            put("workspaceId", workspace.id)
            put("workspaceName", workspace.name)
            put("tier", workspace.tier)
            put("isDeviceEnrolled", enrolledIn == workspace.id)
            put("needsUserConfirmation", enrolledIn == null)
        }.toString())
    }

    private fun enroll(ex: HttpExchange, deviceId: String, bearer: String?, request: JsonObject) {
        if (claims(bearer)?.str("deviceId") != deviceId) return ex.send(401, "{}")
        val workspace = workspaces[request.str("workspaceId")] ?: return ex.send(404, "{}")
        val current = enrollments[deviceId]
        when {
            !workspace.allowsDevices -> ex.send(403, """{"error":"not_permitted"}""")
            current != null && current != workspace.id -> ex.send(409, buildJsonObject { put("currentWorkspaceName", workspaces[current]?.name) }.toString())
            else -> {
                enrollments[deviceId] = workspace.id
                ex.send(200, buildJsonObject { put("deviceId", deviceId); put("workspaceId", workspace.id); put("alreadyEnrolled", current != null) }.toString())
            }
        }
    }

    private fun deviceClaims(deviceId: String) = buildJsonObject {
        put("sub", "device|$deviceId"); put("deviceId", deviceId); put("name", "Glasses $deviceId")
        put("features", "ari.voice"); put("tier", "core")
        enrollments[deviceId]?.let { put("workspace", it); put("workspaceName", workspaces[it]?.name) }
    }

    private fun userClaims(user: User, deviceId: String?) = buildJsonObject {
        put("sub", user.id); put("name", user.name); put("email", user.email)
        put("features", user.features); put("tier", user.tier)
        user.workspaceId?.let { put("workspace", it) }
        user.workspaceName?.let { put("workspaceName", it) }
        deviceId?.let { put("deviceId", it) }
    }

    private fun tokens(claims: JsonObject): String {
        val now = now()
        val access = JsonObject(claims + mapOf("iat" to JsonPrimitive(now), "exp" to JsonPrimitive(now + 3600), "jti" to JsonPrimitive(token(8))))
        val refresh = token(32).also { refreshTokens[it] = access }
        return buildJsonObject {
            put("access_token", jwt(access))
            // The id_token here is a second copy of the HS256 access token, with no iss or aud,
            // whereas an OpenID Connect ID token must carry iss, aud, exp and iat; only the
            // authorization_code grant replaces it with an RS256 one.
            put("id_token", jwt(access))
            put("refresh_token", refresh)
            put("expires_in", 3600)
            put("token_type", "Bearer")
        }.toString()
    }

    private fun jwt(claims: JsonObject): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val unsigned = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + encoder.encodeToString(claims.toString().toByteArray())
        return unsigned + "." + encoder.encodeToString(hmac(unsigned))
    }

    /** The claims of a token that this server or the device agent issued; a token this server signed must verify. */
    private fun claims(token: String?): JsonObject? = runCatching {
        val parts = token!!.split(".")
        if (parts.size == 3 && parts[2].isNotEmpty() && !hmac("${parts[0]}.${parts[1]}").contentEquals(Base64.getUrlDecoder().decode(parts[2]))) return null
        Json.parseToJsonElement(Base64.getUrlDecoder().decode(parts[1]).decodeToString()).jsonObject
    }.getOrNull()

    private fun password(deviceId: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(hmac("password:$deviceId"))
    /** Whether [token] is an access token that this stand-in signed and that has not expired. */
    private fun verified(token: String): Boolean =
        token.substringAfterLast(".").isNotEmpty() && (claims(token)?.get("exp")?.jsonPrimitive?.longOrNull ?: 0) > now()

    private fun hmac(text: String) = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(text.toByteArray())
    private fun token(bytes: Int) = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))
    private fun now() = System.currentTimeMillis() / 1000
    private fun JsonObject.str(key: String) = (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun HttpExchange.deny(error: String, description: String, status: Int = 403) =
        send(status, buildJsonObject { put("error", error); put("error_description", description) }.toString())

    private fun HttpExchange.send(status: Int, body: String) {
        responseHeaders.add("Content-Type", "application/json")
        val bytes = body.toByteArray()
        sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) responseBody.write(bytes)
        close()
    }

    override fun close() {
        server.stop(0)
        System.clearProperty(EnvironmentDefinition.HOST_PROPERTY)
        System.clearProperty("companion.host")
        System.clearProperty("firebase.remoteconfig.host")
    }

    companion object {
        /** Starts the stand-ins and points the app's environments at them. */
        fun start(): AccountServers {
            val store = File("target/standin-tls.p12")
            if (!store.exists()) {
                val keytool = File(System.getProperty("java.home"), "bin/keytool").path
                val proc = ProcessBuilder(keytool, "-genkeypair", "-keystore", store.path, "-storetype", "PKCS12",
                    "-storepass", "standin", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost").redirectErrorStream(true).start()
                check(proc.waitFor() == 0) { proc.inputStream.readBytes().decodeToString() }
            }
            System.setProperty("javax.net.ssl.trustStore", store.absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", "standin")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "standin".toCharArray()) } }
            val tls = SSLContext.getInstance("TLS").apply {
                init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "standin".toCharArray()) }.keyManagers, null, null)
            }
            val server = HttpsServer.create(InetSocketAddress("localhost", 0), 0).apply { httpsConfigurator = HttpsConfigurator(tls) }
            return AccountServers(server).also { servers ->
                server.createContext("/") { ex -> runCatching { servers.handle(ex) }.onFailure { ex.send500(it) } }
                server.executor = java.util.concurrent.Executors.newCachedThreadPool()
                server.start()
                System.setProperty(EnvironmentDefinition.HOST_PROPERTY, servers.host)
                System.setProperty("companion.host", servers.host)
                System.setProperty("firebase.remoteconfig.host", servers.host)
            }
        }

        private fun HttpExchange.send500(e: Throwable) = runCatching {
            val bytes = e.toString().toByteArray()
            sendResponseHeaders(500, bytes.size.toLong()); responseBody.write(bytes); close()
        }
    }
}
