/*
 * Builds the debug screen's list of stored accounts and draws it. rememberAccountManagerState
 * reads the device and user accounts from AccountManager and caches them together with the active
 * environment. readAccounts takes each account's stored token, decodes its claims when it can, and
 * fills in name and email from the account's user data when no claims exist. AccountManagerScreen
 * shows that list, and its callbacks pass the account name back to the caller for the set-active
 * and delete actions.
 */
package com.sylera.account.service.debug

import android.accounts.AccountManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dorritix.environmentbridge.Environment
import com.sylera.account.AriOSAccount
import com.sylera.account.model.JwtParser

/**
 * The accounts that the debug screen lists, read from [AccountManager] again for each [deleted]
 * count, and the [active] environment.
 */
internal class AccountManagerState(val accounts: List<AccountInfo>, val active: Environment)

@Composable
internal fun rememberAccountManagerState(active: Environment, deleted: Int): AccountManagerState {
    /**
     * The context is read here because AccountManager.get needs it and because it is one of the
     * keys that decide when the list is read again.
     */
    val context = LocalContext.current
    /**
     * The accounts are read again only when context, active or deleted changes; the caller raises
     * deleted after a delete so the list drops the removed account, while other recompositions
     * reuse the cached state.
     */
    return remember(context, active, deleted) { AccountManagerState(readAccounts(AccountManager.get(context)), active) }
}

/**
 * Device accounts are listed before user accounts, each in the order that AccountManager returns
 * them.
 */
private fun readAccounts(accountManager: AccountManager): List<AccountInfo> =
    listOf(AriOSAccount.DEVICE, AriOSAccount.USER).flatMap { type ->
        accountManager.getAccountsByType(type).map { account ->
            val jwt = accountManager.peekAuthToken(account, AriOSAccount.tokenTypeFor(type))
            // A missing token or one that fails to parse gives null claims, so every claim field
            // below is null and name and email come from the account's user data.
            val claims = jwt?.let { JwtParser.parse(it).getOrNull() }
            // hasRefreshToken depends only on whether the refresh_token user data is present, not
            // on what it contains.
            AccountInfo(
                name = account.name,
                displayName = claims?.displayName ?: accountManager.getUserData(account, AriOSAccount.KEY_NAME),
                email = claims?.email ?: accountManager.getUserData(account, AriOSAccount.KEY_EMAIL),
                sub = claims?.sub,
                deviceId = claims?.deviceId,
                workspaceId = claims?.workspaceId,
                workspaceName = claims?.workspaceName,
                tier = claims?.tier,
                jwt = jwt,
                type = type,
                entitlements = claims?.entitlements.orEmpty(),
                jwtExpiry = claims?.expiry?.epochSeconds,
                hasRefreshToken = accountManager.getUserData(account, "refresh_token") != null,
            )
        }
    }

/**
 * Lists the stored accounts with their token claims, with a button to scan a QR code and, per
 * account, buttons to make it active or delete it.
 */
@Composable
internal fun AccountManagerScreen(
    state: AccountManagerState,
    onScanQrCode: () -> Unit,
    onDeleteAccount: (accountId: String) -> Unit,
    onSetActiveAccount: (accountId: String) -> Unit,
) {
    // Every row is drawn in white or light grey text on a black background; the test tag lets UI
    // tests find the list.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(Color.Black).padding(16.dp).testTag("debug_accounts"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The scan button is the first item and is shown even when there are no accounts.
        item { Button(onClick = onScanQrCode) { Text("Scan QR code") } }
        if (state.accounts.isEmpty()) item { Text("No accounts", color = Color.White) }
        // The key joins type and name because the same name may appear under both account types;
        // e.g. a device and a user account named the same get distinct keys.
        items(state.accounts, key = { "${it.type}/${it.name}" }) { account ->
            Column {
                // Compares the text after the first dot of the account name with the environment
                // id, e.g. a name of a.b is marked active when the id is b; a name without a dot
                // is compared whole.
                val active = if (account.name.substringAfter('.') == state.active.id) " active" else ""
                Text("${account.name} (${account.type})$active", color = Color.White)
                Text(
                    "${account.displayName ?: "-"} ${account.email ?: ""} tier=${account.tier ?: "-"} " +
                        "workspace=${account.workspaceName ?: account.workspaceId ?: "-"} expires=${account.jwtExpiry ?: "-"} " +
                        "features=${account.entitlements.joinToString()} refresh=${account.hasRefreshToken}",
                    color = Color.LightGray,
                )
                // Both buttons pass the account name as the account id, so callers must look
                // accounts up by name.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { onSetActiveAccount(account.name) }) { Text("Set active") }
                    Button(onClick = { onDeleteAccount(account.name) }) { Text("Delete") }
                }
            }
        }
    }
}
