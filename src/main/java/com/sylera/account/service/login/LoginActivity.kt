package com.sylera.account.service.login

import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.sylera.account.service.internet.InternetGuard
import com.sylera.account.service.ui.AccountServiceActivity
import com.sylera.account.service.ui.LoginNavigation
import com.sylera.account.service.ui.LoginResultObservingScreen
import com.diamondedge.logging.logging

// Login screen started by the account authenticator. setResultAndFinish hands the result Bundle back
// through two paths — the AccountAuthenticatorResponse and setResult + Intent. The completed guard
// makes sure the result is delivered only once.
class LoginActivity : AccountServiceActivity() {

    private companion object {
        private val log = logging()
    }

    private var authenticatorResponse: AccountAuthenticatorResponse? = null
    private var completed: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // AccountManager passes the caller's response through the intent extras.
        authenticatorResponse =
            intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE)
        // Tells AccountManager the request is still in progress while the login screen is shown;
        // stays null when the Activity was not started through AccountManager.
        authenticatorResponse?.onRequestContinued()

        setAccountContent {
            // Going offline at any point finishes the Activity, which reports cancellation through
            // finish().
            InternetGuard(
                onBack = ::finish
            ) {
                // A successful login delivers its Bundle once through setResultAndFinish; every
                // other exit path goes through finish().
                LoginResultObservingScreen(
                    onComplete = ::setResultAndFinish,
                    onCancel = ::finish
                ) {
                    LoginNavigation(
                        onNavigateBack = ::finish
                    )
                }
            }
        }
    }

    // Hands the Bundle back to AccountManager and finishes the Activity. The completed guard makes
    // a second call a no-op.
    internal fun setResultAndFinish(result: Bundle) {
        // Both onSuccess and later finish() calls can reach here, so the flag keeps the result
        // from being sent twice.
        if (completed) {
            log.w { "setResultAndFinish ignored — already completed" }
            return
        }
        completed = true
        authenticatorResponse?.onResult(result)
        // Must be nulled before finish() below, otherwise finish() would also send
        // ERROR_CODE_CANCELED after the success.
        authenticatorResponse = null
        // Callers that used startActivityForResult instead of AccountManager get the same Bundle
        // here.
        setResult(Activity.RESULT_OK, Intent().putExtras(result))
        finish()
    }

    // Reports cancellation to AccountManager unless a result was already delivered; the success
    // path nulls authenticatorResponse before calling finish(), so no error is sent then.
    override fun finish() {
        // Only reached with a non-null response when no result was delivered, for example on back
        // press or going offline.
        authenticatorResponse?.onError(
            AccountManager.ERROR_CODE_CANCELED,
            "canceled"
        )
        authenticatorResponse = null
        super.finish()
    }
}
