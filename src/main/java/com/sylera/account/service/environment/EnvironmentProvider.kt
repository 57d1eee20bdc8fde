/*
 * Serves a read-only key/value cursor of the active environment's config, filtered for the calling
 * package. At creation it runs a migration against the account manager, logging and swallowing any
 * failure so queries still work. Each query matches the URI, asks the registry for the active
 * definition and returns its config rows, with the environment id in the cursor extras. Insert,
 * update and delete all throw.
 */
package com.sylera.account.service.environment

import android.accounts.AccountManager
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.content.UriMatcher

import androidx.core.os.bundleOf

import com.diamondedge.logging.logging

/**
 * Read-only `ContentProvider` through which other apps read the active
 * environment's config for the calling package.
 */
class EnvironmentProvider : ContentProvider() {

    /**
     * Lazy because the provider context is only available once the provider is attached; the first
     * use is the migration in onCreate.
     */
    private val registry by lazy {
        EnvironmentRegistry(requireContext().applicationContext)
    }
    private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI("com.sylera.account.service.environment", "config", CODE_CONFIG)
    }

    override fun onCreate(): Boolean {
        // Best-effort: a migration fault must not take the config surface down.
        runCatching {
            val accountManager = AccountManager.get(requireContext())
            EnvironmentMigration(registry, accountManager).run()
        }.onFailure { e ->
            log.warn(e) { "Environment migration failed; serving config without it" }
        }
        // Returns true even when migration failed, so the provider still reports itself loaded.
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? = when (matcher.match(uri)) {
        CODE_CONFIG -> configCursor()
        else -> {
            log.warn { "Unsupported query URI: $uri" }
            null
        }
    }

    private fun configCursor(): Cursor {
        // An unresolvable caller gets only the config shared by all packages.
        val caller = callingPackage ?: run {
            log.warn { "Unresolvable caller; serving shared-only config" }
            ""
        }
        // The registry rereads the persisted id on each call, so every query reflects the last
        // saved swap.
        val definition = registry.activeDefinition()
        val config = definition.configFor(caller)
        log.debug { "Serving ${config.size} config keys to '$caller' (env=${definition.environment.id})" }

        return MatrixCursor(arrayOf("key", "value")).apply {
            config.forEach { (key, value) -> addRow(arrayOf(key, value)) }
            // Environment id travels in the cursor extras, next to the config rows.
            setExtras(bundleOf("environment_id" to definition.environment.id))
        }
    }

    override fun getType(uri: Uri): String? = when (matcher.match(uri)) {
        // A dir MIME type fits because the cursor holds one row per config key.
        CODE_CONFIG -> "vnd.android.cursor.dir/vnd.com.sylera.account.service.environment.config"
        else -> null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = unsupported()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = unsupported()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = unsupported()

    /**
     * Returning Nothing lets this one helper stand in for both the Uri? and Int results.
     */
    private fun unsupported(): Nothing =
        throw UnsupportedOperationException("Environment provider is read-only; swap via account-service")

    companion object {
        private const val CODE_CONFIG = 1
        private val log = logging()
    }
}
