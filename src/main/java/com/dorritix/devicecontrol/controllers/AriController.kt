/*
 * Sends setting requests and updates to the Ari assistant package as targeted broadcasts, reads
 * reply intents into AriSettings, and switches the Ari package and its accessibility service on or
 * off. Each request or update names its setting in the SETTING extra; an update also carries the
 * new value under that setting's own key. setIsAriEnabled combines the user and admin flags and
 * compares the result with the package's current state. It calls setIsAriPackageEnabled only when
 * they differ. When enabling, the accessibility service is switched on only after a package-change
 * broadcast shows the package as enabled.
 */
package com.dorritix.devicecontrol.controllers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.diamondedge.logging.KmLog
import com.diamondedge.logging.logging
import com.dorritix.common.AccessibilityServicesManager
import com.dorritix.common.KnownApplication
import com.dorritix.common.extensions.isAppInstalled
import com.dorritix.common.extensions.registerReceiver
import com.dorritix.common.extensions.packageChangedIntentFilter

object AriController {

    internal val log: KmLog = logging()

    private const val REQUEST_SETTING = "com.dorritix.assistant.settings.REQUEST_SETTING"
    private const val UPDATE_SETTING = "com.dorritix.assistant.settings.UPDATE_SETTING"
    const val SETTING = "com.dorritix.assistant.settings.SETTING"

    const val SETTING_LISTENING_MODE = "com.dorritix.assistant.settings.LISTENING_MODE"
    const val SETTING_ARI_TIMEOUT = "com.dorritix.assistant.settings.ALWAYS_LISTENING_TIMEOUT"
    const val DEFAULT_ALWAYS_LISTENING_TIMEOUT = 5L

    enum class ListeningMode(val id: String) {
        MANUAL("manual"),
        ALWAYS("always_listening");

        companion object {
            /**
             * A null or unrecognised id falls back to ALWAYS, so fromId(null) and fromId("foo")
             * both give ALWAYS.
             */
            fun fromId(id: String?): ListeningMode =
                entries.firstOrNull { it.id == id } ?: ALWAYS
        }
    }

    data class AriSettings(val listeningMode: ListeningMode, val timeout: Long)

    fun requestListeningMode(context: Context) {

        /**
         * A request carries only the key of the setting asked for in SETTING and no value.
         */
        val intent = Intent(REQUEST_SETTING).apply {
            setPackage(KnownApplication.AriAssistant.packageName)
            putExtra(SETTING, SETTING_LISTENING_MODE)
        }

        context.sendBroadcast(intent)
    }

    fun setListeningMode(context: Context, listeningMode: ListeningMode) {

        log.info { "Setting listening mode to $listeningMode" }
        val intent = Intent(UPDATE_SETTING).apply {
            setPackage(KnownApplication.AriAssistant.packageName)
            putExtra(SETTING, SETTING_LISTENING_MODE)
            // Sent as the mode's id, the form getAriSettings reads back with getStringExtra.
            putExtra(SETTING_LISTENING_MODE, listeningMode.id)
        }
        context.sendBroadcast(intent)
    }

    fun requestAlwaysListeningTimeout(context: Context) {
        val intent = Intent(REQUEST_SETTING).apply {
            setPackage(KnownApplication.AriAssistant.packageName)
            putExtra(SETTING, SETTING_ARI_TIMEOUT)
        }

        context.sendBroadcast(intent)
    }

    fun setAlwaysListeningTimeout(context: Context, timeout: Long) {
        log.info { "Setting always listening timeout to $timeout" }
        val intent = Intent(UPDATE_SETTING).apply {
            setPackage(KnownApplication.AriAssistant.packageName)
            putExtra(SETTING, SETTING_ARI_TIMEOUT)
            // The value is put as a Long, the type getAriSettings reads back with getLongExtra.
            putExtra(SETTING_ARI_TIMEOUT, timeout)
        }
        context.sendBroadcast(intent)
    }

    /**
     * Both settings are read from the same intent whatever SETTING names. A missing extra yields a
     * default, so an empty intent gives ALWAYS with a timeout of 5.
     */
    fun getAriSettings(intent: Intent): AriSettings {
        val listeningModeId = intent.getStringExtra(SETTING_LISTENING_MODE)
        val listeningMode = ListeningMode.fromId(listeningModeId)

        val timeout = intent.getLongExtra(SETTING_ARI_TIMEOUT, DEFAULT_ALWAYS_LISTENING_TIMEOUT)
        return AriSettings(listeningMode, timeout)
    }

    fun setIsAriPackageEnabled(
        context: Context,
        accessibilityServiceManager: AccessibilityServicesManager,
        packageManager: PackageManager,
        enabled: Boolean
    ) {
        // Without the package installed, neither the accessibility service nor the package state
        // is touched.
        if (!context.isAppInstalled(KnownApplication.AriAssistant.packageName)) {
            log.warn { "Ari not installed, skipping setIsAriPackageEnabled" }
            return
        }

        if (enabled) {
            val filter = KnownApplication.AriAssistant.packageChangedIntentFilter()
            // The receiver is registered before setApplicationEnabledSetting runs below, so the
            // package-change broadcast that follows cannot arrive before anyone is listening.
            context.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // For a package: URI the scheme-specific part is the package name. Broadcasts
                    // about other packages are ignored, and the receiver stays registered for
                    // them.
                    if (intent.data?.schemeSpecificPart == KnownApplication.AriAssistant.packageName) {
                        val isEnabled = getIsAriPackageEnabled(packageManager)
                        log.debug { "Package state updated → $isEnabled" }
                        context.unregisterReceiver(this)
                        if (isEnabled) {
                            accessibilityServiceManager.enableService("com.sylera.ari/com.sylera.ari.accessibility.AriAccessibilityService")
                        }
                    }
                }
            }, filter, false)
        } else {
            // When disabling, the service is turned off first, while the package is still enabled.
            accessibilityServiceManager.disableService("com.sylera.ari/com.sylera.ari.accessibility.AriAccessibilityService")
        }

        try {
            packageManager.setApplicationEnabledSetting(
                KnownApplication.AriAssistant.packageName,
                if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                0
            )
        } catch (e: SecurityException) {
            log.error(e) { "Missing CHANGE_COMPONENT_ENABLED_STATE permission, cannot set Ari enabled=$enabled" }
        }
    }

    /**
     * Only an explicit ENABLED state counts, so DEFAULT and either DISABLED state give false. An
     * unknown package raises IllegalArgumentException, which also gives false.
     */
    fun getIsAriPackageEnabled(packageManager: PackageManager): Boolean {
        return try {
            packageManager.getApplicationEnabledSetting(KnownApplication.AriAssistant.packageName) ==
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        } catch (e: IllegalArgumentException) {
            false
        }
    }

    /**
     * Sets Ari's running state from two independent sources:
     * - [isUserEnabled] — the user's preference
     * - [isAdminEnabled] — the admin control
     *
     * Ari is enabled only when both are true
     */
    fun setIsAriEnabled(
        context: Context,
        accessibilityServiceManager: AccessibilityServicesManager,
        packageManager: PackageManager,
        isUserEnabled: Boolean,
        isAdminEnabled: Boolean
    ) {
        if (!context.isAppInstalled(KnownApplication.AriAssistant.packageName)) {
            log.warn { "Ari not installed, skipping setIsAriEnabled" }
            return
        }

        val target = isUserEnabled && isAdminEnabled
        // When disabling, the DEFAULT state counts as enabled, since a freshly installed Ari runs.
        val current = getIsAriPackageEnabled(packageManager) || (!target &&
            packageManager.getApplicationEnabledSetting(KnownApplication.AriAssistant.packageName) ==
            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)

        // Example: user true and admin false gives target false; a package in DEFAULT makes
        // current true, so the disable goes ahead. When enabling from DEFAULT, current is false,
        // so the package is set to ENABLED explicitly.
        if (current == target) {
            log.debug { "Ari already enabled=$target (isUserEnabled=$isUserEnabled, adminEnabled=$isAdminEnabled), no-op" }
            return
        }

        log.info { "Setting Ari enabled=$target (isUserEnabled=$isUserEnabled, adminEnabled=$isAdminEnabled)" }
        setIsAriPackageEnabled(context, accessibilityServiceManager, packageManager, target)
    }

    fun launchMyTrainingAriModule(context: Context) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("dorritix://${KnownApplication.MyTraining.packageName}/open/meet_ari")
            // The new-task flag lets this start an activity from a context that is not an
            // activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }
}
