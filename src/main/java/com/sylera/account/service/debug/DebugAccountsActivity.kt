package com.sylera.account.service.debug

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class DebugAccountsActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            // The scan, delete and set-active callbacks do nothing here, so this screen can only
            // display the accounts held in the remembered state.
            AccountManagerScreen(
                state = rememberAccountManagerState(),
                onScanQrCode = {},
                onDeleteAccount = { accountId ->
                },
                onSetActiveAccount = { accountId ->
                }
            )
        }
    }
}
