package com.sylera.account.service.environment

import android.content.ContentResolver
import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import com.diamondedge.logging.logging
import com.dorritix.environmentbridge.Environment
import com.dorritix.environmentbridge.EnvironmentContract

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.koin.core.annotation.Single

/**
 * Process-scoped holder of the currently active target environment.
 *
 * The active environment is persisted so it survives process restarts. Account records
 * are untouched by a swap.
 */
@Single
class EnvironmentRegistry(
    private val appContext: Context,
) {

    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val contentResolver: ContentResolver = appContext.contentResolver

    /** The known environments and their config. */
    private val byEnv: Map<Environment, EnvironmentDefinition> =
        EnvironmentDefinition.entries.associateBy { it.environment }

    /**
     * Seeded once from preferences at construction; later changes only arrive through setActive.
     */
    private val _active = MutableStateFlow(getPersistedActive())

    /** Observable active environment. */
    val active: StateFlow<Environment> = _active.asStateFlow()

    /**
     * The persisted active [Environment], falling back to the default when nothing is
     * persisted or the stored id is unknown.
     */
    private fun getPersistedActive(): Environment {
        // A missing key or an id that fromId does not recognise both fall back to the default
        // environment.
        val persisted = Environment.fromId(prefs.getString(KEY_ACTIVE_ID, null))
            ?: Environment.getDefault(appContext)
        return persisted
    }

    /** Swap the active environment, persist the choice and notify config observers. */
    fun setActive(environment: Environment) {
        // Rejecting unknown environments keeps activeDefinition's getValue from throwing after the
        // id is persisted.
        require(environment in byEnv) { "Environment not in catalog: $environment" }

        log.info { "Active environment -> ${environment.id}" }
        // Persisted before the flow is updated, so any collector that reacts by calling
        // activeDefinition already sees the new id.
        prefs.edit { putString(KEY_ACTIVE_ID, environment.id) }
        _active.value = environment

        // Tell /config observers that the config changed.
        contentResolver.notifyChange(EnvironmentContract.CONFIG_URI, null)
    }

    /**
     * The [EnvironmentDefinition] backing the active [Environment]. [EnvironmentProvider]
     * reads this to build its /config map.
     */
    fun activeDefinition(): EnvironmentDefinition =
        byEnv.getValue(getPersistedActive())

    /** Convenience: [EnvironmentDefinition.configFor] on the active environment. */
    fun configFor(packageName: String): Map<String, String> =
        activeDefinition().configFor(packageName)

    /**
     * True only when the persisted id resolves to a known [Environment] in the catalog.
     */
    fun hasPersistedActiveEnvironment(): Boolean =
        Environment.fromId(prefs.getString(KEY_ACTIVE_ID, null))?.let { it in byEnv } ?: false

    companion object {
        private const val PREFS = "environment_prefs"
        private const val KEY_ACTIVE_ID = "active_environment_id"

        private val log = logging()
    }
}
