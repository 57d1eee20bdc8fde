/*
 * Shows the provisioning screen in the account-service activity and hands off to login once the
 * screen reports success. Back just finishes the activity.
 */
package com.sylera.account.service.provisioning

import android.content.Intent
import android.os.Bundle
import com.sylera.account.service.ui.AccountServiceActivity
import com.diamondedge.logging.logging

class ProvisioningActivity : AccountServiceActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setAccountContent {
            ProvisioningScreen(
                onProvisioned = ::onProvisioned,
                onBack = ::finish,
            )
        }
    }

    private fun onProvisioned() {
        log.i { "Device provisioned — launching login" }
        // The login screen is reached only through this action string. The finish() that follows
        // drops provisioning from the back stack, so leaving login does not return here.
        val loginIntent = Intent("com.sylera.account.action.LOGIN")
        startActivity(loginIntent)
        finish()
    }

    private companion object {
        private val log = logging()
    }
}
