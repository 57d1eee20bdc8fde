// Stand-in for Firebase Remote Config (see ../Firebase.kt). fetchAndActivate() fetches the
// template's values from the Remote Config fetch endpoint of the host that the system property
// `firebase.remoteconfig.host` names (Google's by default), throttled by minimumFetchInterval;
// `all` holds the defaults with the activated values over them.
package dev.gitlive.firebase.remoteconfig

import dev.gitlive.firebase.Firebase
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

class FirebaseRemoteConfigValue internal constructor(private val value: String) {
    /**
     * Only true in any case and 1 count as true here, and any other text gives false, while
     * Firebase also takes t, yes, y and on as true and throws for text that is neither a true nor
     * a false form.
     */
    fun asBoolean(): Boolean = value.equals("true", ignoreCase = true) || value == "1"
    fun asLong(): Long = value.toLong()
    fun asString(): String = value
}

class FirebaseRemoteConfigSettings {
    var minimumFetchIntervalInSeconds: Long = 12 * 60 * 60
    var fetchTimeoutInSeconds: Long = 60
}

class FirebaseRemoteConfig internal constructor() {
    private val defaults = mutableMapOf<String, String>()
    private val activated = mutableMapOf<String, String>()
    private val configSettings = FirebaseRemoteConfigSettings()
    private var lastFetchMillis = 0L

    val all: Map<String, FirebaseRemoteConfigValue>
        get() = (defaults + activated).mapValues { FirebaseRemoteConfigValue(it.value) }

    suspend fun setDefaults(vararg defaults: Pair<String, Any?>) {
        defaults.forEach { (key, value) -> if (value != null) this.defaults[key] = value.toString() }
    }

    suspend fun settings(init: FirebaseRemoteConfigSettings.() -> Unit) = configSettings.init()

    /** Fetches and activates the template's values; false when the throttle kept the last ones. */
    suspend fun fetchAndActivate(): Boolean = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        if (lastFetchMillis != 0L && now - lastFetchMillis < configSettings.minimumFetchIntervalInSeconds * 1000) return@withContext false
        val host = System.getProperty("firebase.remoteconfig.host") ?: "firebaseremoteconfig.googleapis.com"
        val connection = URL("https://$host/v1/projects/companion/namespaces/firebase:fetch").openConnection() as HttpURLConnection
        connection.connectTimeout = (configSettings.fetchTimeoutInSeconds * 1000).toInt()
        connection.readTimeout = connection.connectTimeout
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write("""{"appInstanceId":"companion","appId":"companion"}""".toByteArray()) }
        if (connection.responseCode != 200) throw IllegalStateException("Remote config fetch failed: ${connection.responseCode}")
        val body = Json.parseToJsonElement(connection.inputStream.readBytes().decodeToString()).jsonObject
        val entries = (body["entries"] as? JsonObject).orEmpty().mapValues { (it.value as JsonPrimitive).content }
        lastFetchMillis = now
        activated.clear()
        activated.putAll(entries)
        true
    }
}

private val remoteConfigInstance by lazy { FirebaseRemoteConfig() }

val Firebase.remoteConfig: FirebaseRemoteConfig get() = remoteConfigInstance
