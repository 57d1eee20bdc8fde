/*
 * Immutable login screen state: device code flow progress, login result, an optional enrollment
 * prompt, and the environment, which is the only field without a default.
 */
package com.sylera.account.service.login

import com.sylera.account.service.enrollment.ui.EnrollmentUiPrompt
import com.dorritix.common.Async
import com.dorritix.common.Uninitialized
import com.dorritix.environmentbridge.Environment
import com.dorritix.realcompose.BaseViewState

/**
 * As a data class, copy() can change one field while keeping the others.
 */
data class LoginViewState(
    val deviceCodeFlowInfo: Async<DeviceCodeFlowInfo, Throwable> = Uninitialized,
    val loginResult: LoginResult? = null,
    val enrollmentUiPrompt: EnrollmentUiPrompt? = null,
    val environment: Environment,
) : BaseViewState {
}
