/*
 * Holds the Compose lambdas for the logout screen's progress spinner and its success and error
 * result views, created once as object properties so every use shares the same instances. The
 * success pieces are combined here: successContent passes successTitle and successIcon to
 * AccountResultContent. The error title, icon and description stay separate for a caller to
 * assemble. Title and icon use the same test tags in both outcomes, so a tag alone does not show
 * which outcome is displayed.
 */
package com.sylera.account.service.logout

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.sylera.account.service.R
import com.sylera.account.service.ui.components.AccountResultContent
import com.dorritix.realcompose.ARText
import com.dorritix.realcompose.theme.ARTypographyTokens
import com.dorritix.realcompose.theme.AppTheme

/**
 * Composable lambdas shared by the logout screen.
 */
@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsLogoutScreen {
    /**
     * The BoxScope receiver means this can only be invoked inside a Box content block.
     */
    val progressIndicator: @Composable BoxScope.() -> Unit =
        {
            CircularProgressIndicator(
                modifier = Modifier.testTag("logout_progress"),
                color = AppTheme.colors.progressIndicator,
            )
        }

    val successTitle: @Composable () -> Unit =
        {
            ARText(
                text = stringResource(R.string.logout_success_title),
                style = ARTypographyTokens.heading2,
                modifier = Modifier.testTag("result_title"),
            )
        }

    /**
     * A null contentDescription marks the image as decorative for accessibility services.
     */
    val successIcon: @Composable () -> Unit =
        {
            Image(
                painter = painterResource(R.drawable.check_circle),
                contentDescription = null,
                modifier = Modifier.testTag("result_icon"),
            )
        }

    /**
     * The Int argument is ignored, so every value renders the same success view.
     */
    val successContent: @Composable (Int) -> Unit =
        { _ ->
            AccountResultContent(
                title = successTitle,
                icon = successIcon,
            )
        }

    /**
     * Shares the result_title tag with successTitle.
     */
    val errorTitle: @Composable () -> Unit =
        {
            ARText(
                text = stringResource(R.string.logout_error_title),
                style = ARTypographyTokens.heading2,
                modifier = Modifier.testTag("result_title"),
            )
        }

    /**
     * Shares the result_icon tag with successIcon and is also decorative.
     */
    val errorIcon: @Composable () -> Unit =
        {
            Image(
                painter = painterResource(R.drawable.auth0_error_cancel),
                contentDescription = null,
                modifier = Modifier.testTag("result_icon"),
            )
        }

    /**
     * Uses heading4, while both titles use heading2.
     */
    val errorDescription: @Composable () -> Unit =
        {
            ARText(
                text = stringResource(R.string.logout_error_description),
                style = ARTypographyTokens.heading4,
                modifier = Modifier.testTag("result_description"),
            )
        }
}
