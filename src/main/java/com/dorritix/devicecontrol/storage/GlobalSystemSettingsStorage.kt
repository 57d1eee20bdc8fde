/*
 * Reads and writes device-wide settings through Settings.Global and Settings.Secure. Each property
 * maps to one key, with its own default when that key is unset. Boolean properties store 1 for
 * true and 0 for false, and read true only for exactly 1. isAriEnabledByAdminFlow streams the
 * admin flag: the current value first, then a fresh read on each change of its secure key, until
 * collection stops.
 */
package com.dorritix.devicecontrol.storage

import android.content.ContentResolver
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

public class GlobalSystemSettingsStorage(private val contentResolver: ContentResolver) {

    /**
     * An unset key reads as enabled, because the default passed is STT_ENABLED.
     */
    public var isAriUserSttEnabled: Boolean
        get() {
            val value =
                Settings.Global.getInt(contentResolver, ARI_STT_ACTIVE_SETTING, STT_ENABLED)
            return value == STT_ENABLED
        }
        set(value) {
            Settings.Global.putInt(
                contentResolver,
                ARI_STT_ACTIVE_SETTING,
                if (value) STT_ENABLED else STT_DISABLED
            )
        }

    /**
     * Returns ARI_NO_USER_INPUT_TIMEOUT (-1) when the key is unset.
     */
    public var ariUserInputTimeoutSeconds: Int
        get() {
            return Settings.Global.getInt(
                contentResolver,
                ARI_USER_INPUT_TIMEOUT_SETTING,
                ARI_NO_USER_INPUT_TIMEOUT
            )
        }
        set(value) {
            // Zero and negative values are stored as ARI_NO_USER_INPUT_TIMEOUT, so setting 0 and
            // then reading gives -1; positive values are stored as given.
            Settings.Global.putInt(
                contentResolver,
                ARI_USER_INPUT_TIMEOUT_SETTING,
                if (value <= 0) ARI_NO_USER_INPUT_TIMEOUT else value
            )
        }

    /**
     * Kept in Settings.Secure rather than Global; an unset key reads as false.
     */
    public var isAriConsented: Boolean
        get() {
            val value =
                Settings.Secure.getInt(contentResolver, ARI_CONSENTED_SETTING, 0)
            return value == 1
        }
        set(value) {
            Settings.Secure.putInt(
                contentResolver,
                ARI_CONSENTED_SETTING,
                if (value) 1 else 0
            )
        }

    /**
     * Defaults to 1, so a device that never wrote the key reads as enabled by admin.
     */
    public var isAriEnabledByAdmin: Boolean
            get() {
                val value =
                    Settings.Secure.getInt(contentResolver, IS_ARI_ENABLED_BY_ADMIN, 1)
                return value == 1
            }
            set(value) {
                Settings.Secure.putInt(
                    contentResolver,
                    IS_ARI_ENABLED_BY_ADMIN,
                    if (value) 1 else 0
                )
            }

    /**
     * Auto time and auto time zone both read as allowed when their keys are unset.
     */
    public var isAutoTimeAllowed: Boolean
        get() {
        val value = Settings.Global.getInt(contentResolver, AUTO_TIME_SETTING, 1)
        return value == 1
    }
        set(value) {
            Settings.Global.putInt(
                contentResolver,
                AUTO_TIME_SETTING,
                if (value) 1 else 0
            )
        }

    public var isAutoTimeZoneAllowed: Boolean
        get() {
            val value = Settings.Global.getInt(contentResolver, AUTO_TIME_ZONE_SETTING, 1)
            return value == 1
        }
        set(value) {
            Settings.Global.putInt(
                contentResolver,
                AUTO_TIME_ZONE_SETTING,
                if (value) 1 else 0
            )
        }

    /**
     * Each collector gets its own observer, and the first trySend lets it see the current value
     * before any change.
     */
    public fun isAriEnabledByAdminFlow(): Flow<Boolean> = callbackFlow {
        val handler = Handler(Looper.getMainLooper())
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                // Re-reads the setting instead of using the change details, so the value sent is
                // whatever is stored at delivery.
                trySend(isAriEnabledByAdmin)
            }
        }
        trySend(isAriEnabledByAdmin)
        // notifyForDescendants is false, so only this exact key's URI triggers onChange.
        contentResolver.registerContentObserver(
            Settings.Secure.getUriFor(IS_ARI_ENABLED_BY_ADMIN),
            false,
            observer
        )
        // Unregisters when the collector cancels, so observers do not pile up across collections.
        awaitClose {
            contentResolver.unregisterContentObserver(observer)
        }
    }

    companion object {
        private const val ARI_STT_ACTIVE_SETTING: String = "arios_ari_stt_enabled"
        private const val STT_ENABLED: Int = 1
        private const val STT_DISABLED: Int = 0

        private const val ARI_USER_INPUT_TIMEOUT_SETTING = "arios_ari_timeout"

        /**
         * Public so callers can recognise the no-timeout value returned by
         * ariUserInputTimeoutSeconds.
         */
        public const val ARI_NO_USER_INPUT_TIMEOUT: Int = -1

        private const val ARI_CONSENTED_SETTING: String = "is_ari_consented"

        private const val IS_ARI_ENABLED_BY_ADMIN = "is_ari_enabled_by_admin"

        private const val AUTO_TIME_SETTING: String = "arios_auto_time"
        private const val AUTO_TIME_ZONE_SETTING: String = "arios_auto_time_zone"
    }
}
