/*
 * Holds string constants for account actions (login, logout, account change and device
 * provisioning), plus a start action that uses a separate service prefix.
 */
package com.sylera.account

public object AccountActions {
    public const val LOGIN: String = "com.sylera.account.action.LOGIN"

    public const val LOGOUT: String = "com.sylera.account.action.LOGOUT"

    public const val START: String = "com.sylera.account.service.action.START"

    public const val ACCOUNT_CHANGED: String = "com.sylera.account.action.ACCOUNT_CHANGED"

    public const val PROVISION_DEVICE: String = "com.sylera.account.action.PROVISION_DEVICE"
}
