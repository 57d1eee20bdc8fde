/*
 * Turns an AppInfo into an Application by matching its package name against KnownApplication: a
 * match gives a RegisteredApp that keeps the AppInfo's own name, and no match gives an
 * UnregisteredApp.
 */
package com.dorritix.shared.domain.appswitch

fun AppInfo.toApplication(): Application {
    val knownApp = KnownApplication.entries.firstOrNull { it.packageName == packageName }
    return if (knownApp != null) {
        Application.RegisteredApp(knownApp, name)
    } else {
        Application.UnregisteredApp(this)
    }
}
