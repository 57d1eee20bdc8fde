/*
 * Collects account type identifiers, data key names, token type names and per-environment account
 * name builders as shared constants and helpers.
 */
package com.sylera.account

import com.dorritix.environmentbridge.Environment

public object AriOSAccount {
    /**
     * These are the only two account types tokenTypeFor accepts.
     */
    public const val USER: String = "com.sylera.account.user"
    public const val DEVICE: String = "com.sylera.account.device"

    public const val KEY_WORKSPACE_NAME: String = "workspace_name"
    public const val KEY_NAME: String = "name"
    public const val KEY_EMAIL: String = "email"
    public const val KEY_PICTURE: String = "picture"
    public const val KEY_ENVIRONMENT: String = "environment"

    public const val TOKEN_TYPE_DEVICE: String = "device_jwt"
    public const val TOKEN_TYPE_USER: String = "user_jwt"

    /**
     * Maps an account type to its token type, so USER gives user_jwt and DEVICE gives device_jwt;
     * any other string throws IllegalStateException through error().
     */
    public fun tokenTypeFor(accountType: String): String = when (accountType) {
        USER -> TOKEN_TYPE_USER
        DEVICE -> TOKEN_TYPE_DEVICE
        else -> error("Unknown account type: $accountType")
    }

    /**
     * Returns the user account name used for an environment
     */
    public fun userAccountName(environment: Environment): String = "user.${environment.id}"

    /**
     * Returns the device account name used for an environment
     */
    public fun deviceAccountName(environment: Environment): String = "device.${environment.id}"
}
