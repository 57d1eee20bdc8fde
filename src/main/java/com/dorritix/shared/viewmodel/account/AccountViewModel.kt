/*
 * Keeps account state in step with the signed-in access token. Each distinct authenticated token
 * triggers load, which reads the tier and active workspace id from the token's claims and fetches
 * the workspace list; sign-out resets to an empty AccountState. switchWorkspace re-checks the
 * target against a freshly fetched list, then asks the token repository to authenticate against
 * it, and reports refusals or wrong-account logins through switchError. Workspace results fetched
 * for a token that is no longer the active one are discarded.
 */
package com.dorritix.shared.viewmodel.account

import com.diamondedge.logging.logging
import com.dorritix.shared.auth.Auth0AuthState
import com.dorritix.shared.auth.Auth0TokenRepository
import com.dorritix.shared.auth.JwtPayload
import com.dorritix.shared.auth.UnexpectedAccountException
import com.dorritix.shared.auth.string
import com.dorritix.shared.data.workspace.Workspace
import com.dorritix.shared.data.workspace.WorkspaceRepository
import com.dorritix.shared.viewmodel.KmpViewModel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class AccountViewModel(
    private val auth0TokenRepository: Auth0TokenRepository,
    private val workspaceRepository: WorkspaceRepository,
) : KmpViewModel<AccountState>(AccountState()) {

    companion object {
        private val log = logging("AccountViewModel")
        private const val TIER_CLAIM = "tier"
        private const val WORKSPACE_CLAIM = "workspace"
    }

    init {
        // Because of distinctUntilChanged, a repeated emission of the same token does not refetch.
        // Only a new token or a sign-out (null) reaches onEach.
        auth0TokenRepository.authState
            .map { (it as? Auth0AuthState.Authenticated)?.accessToken }
            .distinctUntilChanged()
            .onEach { accessToken ->
                if (accessToken == null) {
                    updateState { AccountState() }
                } else {
                    load(accessToken)
                }
            }
            .launchIn(viewModelScope)
    }

    fun refresh() {
        val authenticated =
            auth0TokenRepository.authState.value as? Auth0AuthState.Authenticated ?: return
        load(authenticated.accessToken)
    }

    /**
     * Switches to [workspace] by re-authenticating against it. On failure the error is exposed
     * through [AccountState.switchError].
     */
    fun switchWorkspace(workspace: Workspace) {
        if (workspace.id == currentState.currentWorkspace?.id) return
        if (currentState.isSwitching) return

        log.info { "Switching to workspace ${workspace.id}" }
        // The email is captured before launching, from the user signed in when the switch was
        // requested. It is passed to authenticate so a login as someone else can surface as
        // UnexpectedAccountException.
        val expectedEmail =
            (auth0TokenRepository.authState.value as? Auth0AuthState.Authenticated)?.user?.email

        viewModelScope.launch {
            updateState { copy(isSwitching = true) }
            val blockedReason = reasonSwitchUnavailable(workspace)
            if (blockedReason != null) {
                log.warn { "Cannot switch to ${workspace.id}: $blockedReason" }
                updateState { copy(isSwitching = false, switchError = blockedReason) }
                return@launch
            }
            auth0TokenRepository.authenticate(workspace.id, expectedEmail).onFailure { error ->
                // A wrong-account login is reported clearly; anything else logs a generic error.
                val switchError = (error as? UnexpectedAccountException)?.let {
                    WorkspaceSwitchError.DifferentAccount(it.actualEmail)
                }
                // Failures other than UnexpectedAccountException leave switchError null, so they
                // appear only in the log.
                if (switchError == null) {
                    log.error(error) { "Workspace switch failed" }
                }
                updateState { copy(switchError = switchError) }
            }
            // isSwitching is cleared after authenticate returns, on both success and failure.
            updateState { copy(isSwitching = false) }
        }
    }

    /**
     * The reason to refuse switching to [workspace], checked against a freshly fetched workspace
     * list. Returns null when the switch may proceed.
     */
    private suspend fun reasonSwitchUnavailable(workspace: Workspace): WorkspaceSwitchError? {
        // Without an authenticated token there is nothing to re-check with, so the switch is
        // refused as Unknown.
        val accessToken = (auth0TokenRepository.authState.value as? Auth0AuthState.Authenticated)
            ?.accessToken
            ?: return WorkspaceSwitchError.Unknown
        // The return statements inside the inline fold lambdas return from this function. For
        // example, a target missing from the fresh list gives NoLongerAMember. A target that is
        // present but has federatedLoginDisabled gives SignInDisabled.
        workspaceRepository.fetchMyWorkspaces(accessToken).fold(
            onSuccess = { workspaces ->
                val fresh = workspaces.firstOrNull { it.id == workspace.id }
                return when {
                    fresh == null -> WorkspaceSwitchError.NoLongerAMember
                    fresh.federatedLoginDisabled -> WorkspaceSwitchError.SignInDisabled
                    else -> null
                }
            },
            onFailure = { error ->
                log.warn(error) { "Could not re-check the workspace before switching" }
                return WorkspaceSwitchError.Unknown
            },
        )
    }

    /**
     * Clears only the switch error; no other state changes.
     */
    fun dismissSwitchError() {
        updateState { copy(switchError = null) }
    }

    private fun load(accessToken: String) {
        // The tier and the active-workspace id come from the access token's claims.
        val claims = JwtPayload.claims(accessToken)
        // A missing tier claim becomes an empty string, which is then the fallback plan key.
        val tier = claims.string(TIER_CLAIM).orEmpty()
        val currentWorkspaceId = claims.string(WORKSPACE_CLAIM)

        // planKey is set from the token's tier at once, so a value is available before the fetch
        // finishes.
        updateState { copy(isLoading = true, loadFailed = false, planKey = tier) }
        viewModelScope.launch {
            val result = workspaceRepository.fetchMyWorkspaces(accessToken)
            // A result fetched for a token that is no longer the signed-in one is dropped.
            val activeToken =
                (auth0TokenRepository.authState.value as? Auth0AuthState.Authenticated)?.accessToken
            // Stops a slow fetch from overwriting state that belongs to a newer token or to a
            // signed-out user.
            if (activeToken != accessToken) return@launch
            result.fold(
                onSuccess = { workspaces ->
                    val current = workspaces.firstOrNull { it.id == currentWorkspaceId }
                    updateState {
                        // current is looked up in the unfiltered list, so it may be a workspace
                        // that is excluded from workspaces. The plan falls back to the tier: with
                        // subscriptionPlan "" and tier "pro", planKey is "pro".
                        copy(
                            isLoading = false,
                            workspaces = workspaces.filterNot { workspace -> workspace.federatedLoginDisabled },
                            currentWorkspace = current,
                            planKey = current?.subscriptionPlan?.takeIf { plan -> plan.isNotEmpty() } ?: tier,
                        )
                    }
                },
                onFailure = { e ->
                    log.warn(e) { "Failed to load workspaces" }
                    updateState { copy(isLoading = false, loadFailed = true, planKey = tier) }
                },
            )
        }
    }
}
