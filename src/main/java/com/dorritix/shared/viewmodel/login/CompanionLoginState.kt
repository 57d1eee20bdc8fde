package com.dorritix.shared.viewmodel.login

import com.dorritix.shared.domain.model.login.LoginState
import com.dorritix.shared.viewmodel.KmpViewState

/**
 * A data class, representing the state of the Viewport Companion Login.
 */
data class CompanionLoginState(val loginState: LoginState = LoginState.Idle, val companionFailure: CompanionLoginFailure? = null, val deviceSignedIn: Boolean = false, val isConnected: Boolean = false) : KmpViewState
