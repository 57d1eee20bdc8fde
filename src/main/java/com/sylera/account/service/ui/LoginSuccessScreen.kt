package com.sylera.account.service.ui

import android.os.Bundle
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.sylera.account.service.R
import com.sylera.account.service.login.LoginResult
import com.sylera.account.service.ui.components.AccountResultContent
import com.dorritix.realcompose.ARText
import com.dorritix.realcompose.screen.AutoCloseScreen
import com.dorritix.realcompose.theme.ARTypographyTokens

/**
 * Whole seconds, passed as closeAfterSeconds; 3 means onComplete fires about three seconds after
 * the screen appears.
 */
private const val LOGIN_SUCCESS_DELAY_SECONDS = 3

/**
 * Login success screen that auto-closes after a delay.
 *
 * Displays authenticated user information and automatically calls [onComplete]
 * with the auth bundle after [LOGIN_SUCCESS_DELAY_SECONDS] seconds. Shows username
 * if available, otherwise shows anonymous message.
 *
 * @param result The successful login result containing user data
 * @param onComplete Callback invoked with the auth result bundle after auto-close delay
 */
@Composable
internal fun LoginSuccessScreen(
    result: LoginResult.Success,
    onComplete: (Bundle) -> Unit,
) {
    // onClose hands result.resultBundle to onComplete, so the auth bundle reaches the caller only
    // when the countdown ends, not as soon as login succeeds.
    AutoCloseScreen(
        delaySeconds = LOGIN_SUCCESS_DELAY_SECONDS,
        onTimeout = { onComplete(result.resultBundle) },
        content = {
            AccountResultContent(
                icon = {
                    // The check icon is decorative; the title and description text carry the
                    // meaning for accessibility.
                    Image(
                        painter = painterResource(R.drawable.check_circle),
                        contentDescription = null,
                    )
                },
                title = {
                    ARText(
                        text = stringResource(R.string.auth0_welcome_login_successful_title),
                        style = ARTypographyTokens.heading4,
                    )
                },
                description = {
                    ARText(
                        text = result.username?.let {
                            // A non-null username fills the format string; a null username falls
                            // back to the anonymous text, and the testTag lets tests check either
                            // case.
                            stringResource(
                                R.string.auth0_welcome_login_successful_description_format,
                                it,
                            )
                        }
                            ?: stringResource(R.string.auth0_welcome_login_successful_description_anonymous),
                        style = ARTypographyTokens.heading4,
                        modifier = Modifier.testTag("result_description"),
                    )
                },
            )
        },
    )
}
