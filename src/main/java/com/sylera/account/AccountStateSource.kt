package com.sylera.account

import com.sylera.account.model.AccountState
import kotlinx.coroutines.flow.StateFlow

/**
 * AccountStateSource provides information about the current account state.
 *
 * Whether an individual feature is available can be queried through the extension helpers.
 */
public interface AccountStateSource {
    /**
     * Returns the current state of the account.
     */
    public val state: StateFlow<AccountState>

    /**
     * Refreshes the account state.
     */
    public suspend fun refresh()
}
