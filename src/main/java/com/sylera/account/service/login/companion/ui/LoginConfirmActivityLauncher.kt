package com.sylera.account.service.login.companion.ui

import android.content.Context
import android.content.Intent
import org.koin.core.annotation.Single

/**
 * Production binding of [ConfirmLauncher]: opens [LoginConfirmActivity]. `NEW_TASK` is needed
 * because the activity is started from an application [Context].
 */
@Single
class LoginConfirmActivityLauncher(
    private val appContext: Context,
) : ConfirmLauncher {
    /**
     * Each call starts a new activity instance; launch flags here do not stop a second copy being
     * opened.
     */
    override fun launch() {
        appContext.startActivity(
            Intent(appContext, LoginConfirmActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
