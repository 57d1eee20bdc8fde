/*
 * Extension helpers for Context and ContentResolver. They change the system locale through
 * reflection and read the current locale, the 24-hour time setting, the provisioning flag and
 * package presence. They also find the hosting Activity by unwrapping ContextWrappers, which
 * restartApp uses to finish the old task before it kills the process.
 */
package com.dorritix.common.extensions

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.backup.BackupManager
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.format.DateFormat
import androidx.annotation.RequiresPermission

import java.util.Locale

/**
 * Every reflective failure, such as a missing method or a denied call, is caught by runCatching
 * and returned as a failed Result instead of being thrown.
 */
@RequiresPermission(Manifest.permission.CHANGE_CONFIGURATION)
fun setLanguage(locale: Locale): Result<Unit> = runCatching {
    @SuppressLint("PrivateApi")
    val activityManagerNative = Class.forName("android.app.ActivityManager")
    // getService is static, so the object passed to invoke serves only as an ignored receiver.
    val am = activityManagerNative.getMethod("getService").invoke(activityManagerNative)

    val config = am!!.javaClass.getMethod("getConfiguration").invoke(am)
    // Both fields must be set on the fetched configuration before updatePersistentConfiguration,
    // because that call persists the object as it stands.
    config!!.javaClass.getDeclaredField("locale")
        .set(config, locale)
    config.javaClass.getDeclaredField("userSetLocale")
        .setBoolean(config, true)

    am.javaClass.getMethod("updatePersistentConfiguration", Configuration::class.java)
        .invoke(am, config)
    BackupManager.dataChanged("com.android.providers.settings")
}

val Context.locale: Locale
    get() = resources.configuration.getLocales().get(0)

fun Context.is24HourFormat(): Boolean {

    return try {
        // A stored "24" or "12" decides the result directly, and any other value, a null or an
        // exception defers to DateFormat's own check.
        when (Settings.System.getString(contentResolver, Settings.System.TIME_12_24)) {
            "24" -> true
            "12" -> false
            else -> DateFormat.is24HourFormat(this) // Fallback if the setting is null or has another value
        }
    } catch (e: Exception) {
        DateFormat.is24HourFormat(this) // Fallback in case of an error
    }
}

fun Context.getActivity(): Activity? {
    var context = this
    // Walks the baseContext chain and returns null once it reaches a context that is not a wrapper
    // without having met an Activity.
    while (context is ContextWrapper) {
        if (context is Activity) {
            return context
        }
        context = context.baseContext
    }
    return null
}

fun Context.restartApp(preservedData: Uri? = null) {
    // With no launch intent for this package, nothing is started or finished.
    val launchIntent = packageManager.getLaunchIntentForPackage(packageName) ?: return

    val mainIntent = Intent.makeRestartActivityTask(launchIntent.component).apply {
        data = preservedData
    }
    startActivity(mainIntent) // launch the main activity by a ‘restart task’
    getActivity()?.finishAffinity() // close the current ‘task’
    Runtime.getRuntime().exit(0) // kill the current process
}

@JvmOverloads
@SuppressLint("UnspecifiedRegisterReceiverFlag")
fun Context.registerReceiver(
    receiver: BroadcastReceiver,
    filter: IntentFilter,
    exported: Boolean,
    flags: Int = 0,
): Intent? {
    // Before API 33 only the caller's flags are passed and exported is ignored. For example, on
    // API 34 with exported = true and flags = 0 the call receives RECEIVER_EXPORTED.
    val exportFlag = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        // Flag does not exist
        0
    } else {
        if (exported) Context.RECEIVER_EXPORTED else Context.RECEIVER_NOT_EXPORTED
    }

    return registerReceiver(receiver, filter, flags or exportFlag)
}

val ContentResolver.isDeviceProvisioned: Boolean
    get() {
        val provisionFlag =
            Settings.Secure.getInt(this, "user_setup_complete", -1)

        return provisionFlag == 1
    }

fun Context.isAppInstalled(packageName: String): Boolean {
    return try {
        // Only NameNotFoundException maps to false, and any other exception propagates to the
        // caller.
        packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
