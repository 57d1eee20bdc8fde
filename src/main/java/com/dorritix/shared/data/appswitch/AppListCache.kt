package com.dorritix.shared.data.appswitch

import com.diamondedge.logging.logging
import com.dorritix.shared.di.json
import com.dorritix.shared.domain.appswitch.AppInfo
import com.russhwolf.settings.Settings
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Key-value cache backed by multiplatform-settings. Keyed by device name,
 * storing the last known checksum and app list.
 */
class AppListCache(private val settings: Settings) {
    companion object {
        private const val KEY = "cached_app_lists"
        private val log = logging("AppListCache")
    }

    // Cached deserialised map avoids parsing the entire JSON blob on every
    // get/put/remove call. Replaced on every write.
    @Volatile private var cache: Map<String, CachedAppList>? = null

    private fun readAll(): Map<String, CachedAppList> {
        cache?.let { return it }
        // An absent key caches an empty map, so later reads skip the settings lookup until the
        // next write.
        val raw = settings.getStringOrNull(KEY) ?: return emptyMap<String, CachedAppList>().also { cache = it }
        val parsed = try {
            json.decodeFromString<Map<String, CachedAppList>>(raw)
        } catch (e: Exception) {
            log.e { "Failed to decode cached app lists: ${e.message}" }
            emptyMap()
        }
        cache = parsed
        return parsed
    }

    private fun writeAll(all: Map<String, CachedAppList>) {
        cache = all
        settings.putString(KEY, json.encodeToString<Map<String, CachedAppList>>(all))
    }

    /**
     * Cache key: the first 13 characters of the device name.
     */
    private fun key(deviceName: String): String = deviceName.take(13)

    fun get(deviceName: String): CachedAppList? = readAll()[key(deviceName)]

    fun put(deviceName: String, checksum: Int, apps: List<AppInfo>) {
        // Read-modify-write of the whole map; two concurrent puts can each drop the other's entry.
        writeAll(readAll() + (key(deviceName) to CachedAppList(checksum, apps)))
        log.d { "Cached ${apps.size} apps for $deviceName at checksum $checksum" }
    }

    fun remove(deviceName: String) = writeAll(readAll() - key(deviceName))
}
