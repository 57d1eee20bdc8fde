package com.sylera.account.service.logout

import android.os.Bundle
import com.sylera.account.service.ui.AccountServiceActivity

/**
 * Activity that hosts the [LogoutScreen] composable for the logout flow.
 *
 * Sets the account content and delegates all UI to [LogoutScreen].
 */
class LogoutActivity : AccountServiceActivity() {
    /**
     * Calling super.onCreate first leaves the base activity set up before content is attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setAccountContent {
            // Passing finish as onFinish lets the screen close this activity once logout ends.
            LogoutScreen(onFinish = this@LogoutActivity::finish)
        }
    }
}
