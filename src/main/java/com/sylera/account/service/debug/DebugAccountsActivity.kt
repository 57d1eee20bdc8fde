/*
 * Hosts a debug screen of accounts that can delete an account or switch the active environment.
 * The screen state is rebuilt from the active environment flow and a local delete counter, so a
 * change to either recomputes it.
 */
package com.sylera.account.service.debug

import android.accounts.AccountManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import com.dorritix.environmentbridge.Environment
import com.sylera.account.service.environment.EnvironmentRegistry
import com.sylera.account.service.environment.EnvironmentSwapCoordinator
import org.koin.android.ext.android.inject

class DebugAccountsActivity : ComponentActivity() {

    /**
     * Both are resolved lazily from Koin on first access, which happens inside setContent.
     */
    private val registry: EnvironmentRegistry by inject()
    private val swapCoordinator: EnvironmentSwapCoordinator by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            // Nothing here scans a QR code. Delete removes the account; Set active makes its
            // environment (names are "device.<env id>" and "user.<env id>") the active one. The
            // list is read again after either.
            val active by registry.active.collectAsState()
            // AccountManager removals are not observed here, so bumping this counter is what
            // signals that the list changed.
            val deleted = remember { mutableIntStateOf(0) }
            // Delete removes every account whose name equals the id, whatever its type. Set active
            // drops everything up to the first dot, so "user.abc" becomes "abc", and silently
            // ignores ids that Environment.fromId can't resolve.
            AccountManagerScreen(
                state = rememberAccountManagerState(active, deleted.intValue),
                onScanQrCode = {},
                onDeleteAccount = { accountId ->
                    val accountManager = AccountManager.get(this)
                    accountManager.accounts.filter { it.name == accountId }.forEach(accountManager::removeAccountExplicitly)
                    deleted.intValue++
                },
                onSetActiveAccount = { accountId ->
                    Environment.fromId(accountId.substringAfter('.'))?.let(swapCoordinator::swap)
                }
            )
        }
    }
}
