/*
 * Queries the environment content provider and builds an EnvironmentSnapshot, taking the
 * environment id from the cursor's extras Bundle and the config pairs from its rows. Failures are
 * logged and return null.
 */
package com.dorritix.environmentbridge

import android.content.Context
import android.database.Cursor
import com.diamondedge.logging.logging
import com.dorritix.environmentbridge.EnvironmentContract.CONFIG_URI
import com.dorritix.environmentbridge.EnvironmentContract.ConfigColumns
import com.dorritix.environmentbridge.EnvironmentContract.EXTRA_ENV_ID

/**
 * Reads the active environment + config from the environment content provider.
 */
class EnvironmentClient(appContext: Context) {

    private val resolver = appContext.contentResolver

    /**
     * Blocking query against the environment provider.
     *
     * Returns `null` when no snapshot is available or the query fails.
     */
    fun loadBlocking(): EnvironmentSnapshot? = runCatching {
        // A null cursor, a missing id extra or an unknown id each give null, and use closes the
        // cursor on every path.
        resolver.query(CONFIG_URI, null, null, null, null)?.use { cursor ->
            val envId = cursor.extras?.getString(EXTRA_ENV_ID) ?: return@use null
            val environment = Environment.fromId(envId) ?: return@use null
            EnvironmentSnapshot(environment, readConfig(cursor))
        }
    }.onFailure { e ->
        log.warn(e) { "loadBlocking() query failed; host unavailable?" }
    }.getOrNull()

    private fun readConfig(cursor: Cursor): Map<String, String> {
        // Throws if the provider lacks either column; runCatching in loadBlocking turns that into
        // null.
        val keyIdx = cursor.getColumnIndexOrThrow(ConfigColumns.KEY)
        val valIdx = cursor.getColumnIndexOrThrow(ConfigColumns.VALUE)
        // Keeps row order; a repeated key keeps its last value and a null value becomes an empty
        // string.
        val config = LinkedHashMap<String, String>(cursor.count)
        while (cursor.moveToNext()) {
            config.put(cursor.getString(keyIdx), cursor.getString(valIdx).orEmpty())
        }
        return config
    }

    companion object {
        private val log = logging()
    }
}
