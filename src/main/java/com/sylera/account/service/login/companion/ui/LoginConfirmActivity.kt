package com.sylera.account.service.login.companion.ui

import android.os.Bundle
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.sylera.account.service.login.companion.LoginCoordinator
import com.sylera.account.service.ui.AccountServiceActivity
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

/**
 * The companion confirmation activity. A thin shell: Compose content over
 * [LoginCoordinator], shown over the lock screen and turning the screen on,
 * without dismissing the keyguard.
 */
class LoginConfirmActivity : AccountServiceActivity() {
    private val coordinator: LoginCoordinator by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the prompt appear over the lock screen without dismissing the keyguard, so the
        // device stays locked.
        setShowWhenLocked(true)
        // Wakes the display when the activity starts so a waiting prompt can be seen.
        setTurnScreenOn(true)
        setAccountContent {
            // Collects only while the activity is at least started, so a backgrounded screen stops
            // observing state.
            val state by coordinator.state.collectAsStateWithLifecycle()
            // Confirm and cancel run on lifecycleScope, which is cancelled when the activity is
            // destroyed; close only finishes the activity and leaves coordinator state alone.
            ConfirmContent(
                state = state,
                onYes = { lifecycleScope.launch { coordinator.confirmDevicePrompt() } },
                onCancel = { lifecycleScope.launch { coordinator.cancel() } },
                onLeftAwaiting = ::finish,
            )
        }
    }
}
