/*
 * A closed set of app kinds: RegisteredApp also carries its KnownApplication entry, while
 * UnregisteredApp holds only a name and a package.
 */
package com.dorritix.shared.domain.appswitch

sealed class Application {
    abstract val name: String
    abstract val packageName: String

    data class RegisteredApp(
        override val name: String,
        override val packageName: String,
        val knownApplication: KnownApplication,
    ) : Application() {
        /**
         * The package name is taken from the enum entry, so it always equals
         * knownApplication.packageName; only the display name comes from the caller.
         */
        constructor(appInfo: KnownApplication, name: String) : this(name, appInfo.packageName, appInfo)
    }

    data class UnregisteredApp(
        override val name: String,
        override val packageName: String
    ) : Application() {
        constructor(appInfo: AppInfo) : this(appInfo.name, appInfo.packageName)
    }
}
