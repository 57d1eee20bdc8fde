package com.dorritix.shared.domain.model.login

/**
 * Any state not excluded here, including one added later, counts as active.
 */
val LoginState.isActive: Boolean
    get() = this != LoginState.Idle &&
            this !is LoginState.Success &&
            this !is LoginState.Failed &&
            this != LoginState.TimedOut
