/*
 * Lists the known environments, each with the string id used to look it up, and picks a default
 * from the app's debuggable flag.
 */
package com.dorritix.environmentbridge

import android.content.Context
import android.content.pm.ApplicationInfo

enum class Environment(val id: String) {
    DEV("dev"),
    STAGING("staging"),
    PRODUCTION("production"),
    SDK("sdk");

    val isProd: Boolean
        get() = this == PRODUCTION

    companion object {
        /**
         * Exact, case-sensitive id match; a null or unknown id gives null.
         */
        fun fromId(id: String?): Environment? = entries.find { it.id == id }

        /** Debuggable build → [STAGING]; release → [PRODUCTION]. */
        fun getDefault(context: Context): Environment {
            val isDebuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            return if (isDebuggable) STAGING else PRODUCTION
        }
    }
}
