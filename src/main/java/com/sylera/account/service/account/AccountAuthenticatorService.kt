package com.sylera.account.service.account

import android.app.Service
import android.content.Intent
import android.os.IBinder
import org.koin.android.ext.android.getKoinScope

/**
 * Abstract bound service that AccountManager queries when an app requests an account operation.
 * It hands out the binder of the Koin-provided [AccountAuthenticator].
 */
abstract class AccountAuthenticatorService : Service() {
    /**
     * Resolved on first bind, so the Koin graph must be started by then. Each bind returns the
     * same singleton's binder.
     */
    private val authenticator: AccountAuthenticator by lazy { getKoinScope().get() }

    override fun onBind(intent: Intent?): IBinder = authenticator.iBinder
}
