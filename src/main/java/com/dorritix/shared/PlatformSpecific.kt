/*
 * Gathers the device manufacturer, app version, build code and debuggable flag from the app
 * context at construction.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dorritix.shared

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import com.diamondedge.logging.KmLogging
import com.diamondedge.logging.logging
import com.juul.tuulbox.coroutines.applicationContext

class PlatformSpecific(private val appContext: Context) {
    companion object {
        private val log = logging()
    }

    val manufacturer = Build.MANUFACTURER.lowercase()
    /**
     * packageInfo is a getter, so appVersion and appBuildCode each query the package manager; a
     * failed lookup gives "unknown".
     */
    val appVersion = packageInfo?.versionName ?: "unknown"
    val appOsAndVersion = "android: $appVersion"
    val appBuildCode = packageInfo?.longVersionCode?.toString() ?: "unknown"
    /**
     * Infix and binds tighter than !=, so this tests the FLAG_DEBUGGABLE bit.
     */
    val isDebug = 0 != appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE

    private val packageInfo
        get() = try {
            appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            if (KmLogging.isLoggingError) {
                log.errorApi(log.tagName, "Failed to get package info for ${appContext.packageName}", e)
            }
            null
        }
}

/** The platform that the app runs on, read from the application's context. */
fun getPlatform(): PlatformSpecific = PlatformSpecific(applicationContext)

/**
 * Every read calls getPlatform, building a new PlatformSpecific and repeating its lookups; Java
 * callers see this getter as currentPlatform().
 */
val platform: PlatformSpecific
    @JvmName("currentPlatform") get() = getPlatform()
