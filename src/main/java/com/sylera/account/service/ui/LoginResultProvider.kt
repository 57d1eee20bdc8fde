/*
 * Supplies the LoginResult values used to preview result screens, and gives each preview a label.
 */
package com.sylera.account.service.ui

import android.os.Bundle
import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import com.sylera.account.service.login.LoginResult
import com.dorritix.shared.domain.model.login.DenyReason

/**
 * Preview data provider for [LoginResult] variants.
 *
 * Provides all possible result states: [LoginResult.Success], [LoginResult.Denied] (all reasons),
 * [LoginResult.TimedOut], [LoginResult.PhoneDeclined], [LoginResult.PhoneUnreachable],
 * and [LoginResult.Error].
 */
class LoginResultProvider : PreviewParameterProvider<LoginResult> {
    /**
     * The five fixed results take indices 0 to 4, and one Denied per DenyReason entry follows in
     * declaration order, so index 5 is the first entry's denial.
     */
    override val values = sequenceOf(
        LoginResult.Success(
            username = "Jane Doe",
            resultBundle = Bundle(),
        ),
        LoginResult.TimedOut,
        LoginResult.Error,
        LoginResult.PhoneDeclined,
        LoginResult.PhoneUnreachable,
    ) + DenyReason.entries.asSequence().map(LoginResult::Denied)

    /**
     * Denied previews are labelled by their reason name, because a shared class name would not
     * tell them apart. The other results are labelled by their class simple name.
     */
    override fun getDisplayName(index: Int): String? = when (val result = values.elementAt(index)) {
        is LoginResult.Success -> result::class.simpleName
        is LoginResult.Denied -> result.reason.name
        LoginResult.TimedOut,
        LoginResult.PhoneDeclined,
        LoginResult.PhoneUnreachable,
        LoginResult.Error -> result::class.simpleName
    }
}
