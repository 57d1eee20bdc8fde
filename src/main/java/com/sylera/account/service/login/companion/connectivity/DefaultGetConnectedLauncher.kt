package com.sylera.account.service.login.companion.connectivity

import android.content.Context
import android.content.Intent
import com.sylera.ipc.app.launchGetConnected
import org.koin.core.annotation.Single

/**
 * Launches Get Connected as a new task ([Intent.FLAG_ACTIVITY_NEW_TASK]) and clears any
 * activities above it ([Intent.FLAG_ACTIVITY_CLEAR_TOP]).
 */
@Single
internal class DefaultGetConnectedLauncher(
    private val appContext: Context,
) : GetConnectedLauncher {
    /**
     * appContext is not an Activity, so the launch needs FLAG_ACTIVITY_NEW_TASK to start an
     * activity from it.
     */
    override fun launch() {
        appContext.launchGetConnected(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
        )
    }
}
