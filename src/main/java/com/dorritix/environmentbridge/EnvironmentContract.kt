package com.dorritix.environmentbridge

import android.net.Uri

object EnvironmentContract {
    const val AUTHORITY = "com.sylera.account.service.environment"

    val CONTENT_URI: Uri = Uri.parse("content://$AUTHORITY")
    /**
     * This reads PATH_CONFIG before its declaration. That works because a const val is inlined at
     * compile time.
     */
    val CONFIG_URI: Uri = CONTENT_URI.buildUpon().appendPath(PATH_CONFIG).build()

    /**
     * Together with AUTHORITY, this must match the provider side, or queries return null.
     */
    const val PATH_CONFIG = "config"

    /** Bundle extra naming the active env. See [Environment.id]. */
    const val EXTRA_ENV_ID = "environment_id"

    /** Well-known keys returned by the provider. */
    object ConfigKeys {
        const val ARI_CONFIG_URL = "ARI_CONFIG_URL"
        const val ARI_SERVER_URL = "ARI_SERVER_URL"
        const val DEVICE_REGISTER_URL = "DEVICE_REGISTER_URL"

        const val AUTH0_DOMAIN = "AUTH0_DOMAIN"
        const val AUTH0_AUDIENCE = "AUTH0_AUDIENCE"
        const val AUTH0_DEVICE_ACCOUNT_CLIENT_ID = "AUTH0_DEVICE_ACCOUNT_CLIENT_ID"

        const val SUPABASE_URL = "SUPABASE_URL"
        const val SUPABASE_FUNCTIONS_URL = "SUPABASE_FUNCTIONS_URL"
        const val SUPABASE_ANON_KEY = "SUPABASE_ANON_KEY"
    }

    /** Column names exposed on the cursor returned by [EnvironmentContract.CONFIG_URI]. */
    object ConfigColumns {
        /**
         * These names must match the provider's cursor columns. Otherwise readConfig throws, and
         * loadBlocking returns null.
         */
        const val KEY = "key"
        const val VALUE = "value"
    }
}
