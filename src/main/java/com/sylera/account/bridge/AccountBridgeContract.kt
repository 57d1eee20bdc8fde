package com.sylera.account.bridge

/**
 * Identifiers shared with account bridge clients.
 */
public object AccountBridgeContract {

    /**
     * Intent action that an **account bridge** implementation should handle to return the
     * account state payload.
     */
    public const val ACTION: String = "com.sylera.account.bridge.action.BIND_ACCOUNT_STATE"
}
