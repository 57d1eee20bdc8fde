package com.sylera.account.service.login.companion.connectivity

/**
 * Seam for launching Get Connected ([com.sylera.ipc.app.launchGetConnected]) without depending
 * on Android.
 */
public fun interface GetConnectedLauncher {
    /** Launches Get Connected. */
    public fun launch()
}
