/*
 * Derives convenience views of an AccountStateSource's state. The snapshot getters read
 * state.value once, while loggedIn and featureAvailability map the state flow and drop repeated
 * values with distinctUntilChanged. Account data is reached through a safe cast to Account, so
 * states that are not an Account yield null or an empty set.
 */
package com.sylera.account

import com.sylera.account.model.Account
import com.sylera.account.model.AccountState
import com.sylera.account.model.DeviceAccountInfo
import com.sylera.account.model.Feature
import com.sylera.account.model.LoginRequirement
import com.sylera.account.model.UserAccountInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

public val AccountStateSource.loggedIn: Flow<Boolean>
    get() = state
        .map { state: AccountState -> state is AccountState.Authenticated }
        .distinctUntilChanged()

/**
 * True for every state except NoAccount, including states that are not Authenticated.
 */
public val AccountStateSource.hasAccount: Boolean get() = state.value !is AccountState.NoAccount

public fun AccountStateSource.isLoggedIn(): Boolean = state.value is AccountState.Authenticated

public val AccountStateSource.features: Set<Feature>
    get() = (state.value as? Account)?.features ?: emptySet()

public val AccountStateSource.workspaceId: String?
    get() = (state.value as? Account)?.workspace?.id

public val AccountStateSource.deviceAccount: DeviceAccountInfo?
    get() = (state.value as? Account)?.deviceAccount

public val AccountStateSource.userAccount: UserAccountInfo?
    get() = (state.value as? Account)?.userAccount

/**
 * Reads a one-time snapshot, so the result does not follow later state changes;
 * featureAvailability gives a stream instead.
 */
public fun AccountStateSource.has(feature: Feature): Boolean = features.contains(feature)

/**
 * Unlike has(), this returns false for a feature with LoginRequirement.User while the Account is
 * not Authenticated, even if its feature set lists that feature.
 */
public fun AccountStateSource.featureAvailability(feature: Feature): Flow<Boolean> {
    return state
        .map { state: AccountState ->
            when {
                // Without an account no feature is available.
                state !is Account -> false
                // User-specific features need an authenticated account.
                feature.loginRequirement == LoginRequirement.User && state !is AccountState.Authenticated -> false
                // Otherwise the account's feature set decides.
                else -> state.features.contains(feature)
            }
        }
        .distinctUntilChanged()
}
