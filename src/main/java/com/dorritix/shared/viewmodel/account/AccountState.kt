package com.dorritix.shared.viewmodel.account

import com.dorritix.shared.data.workspace.Workspace
import com.dorritix.shared.viewmodel.KmpViewState

/**
 * Defaults describe a fresh screen: not loading, no failure, no workspaces and no current
 * workspace, so switching is unavailable until workspaces arrive.
 */
data class AccountState(
    val isLoading: Boolean = false,
    val isSwitching: Boolean = false,
    /** True when loading the account data failed. */
    val loadFailed: Boolean = false,
    val workspaces: List<Workspace> = emptyList(),
    val currentWorkspace: Workspace? = null,
    /** Raw plan key. Empty until loaded. */
    val planKey: String = "",
    val switchError: WorkspaceSwitchError? = null,
) : KmpViewState {
    /** True when there is more than one workspace to switch between. */
    val canSwitchWorkspace: Boolean get() = workspaces.size > 1
}
