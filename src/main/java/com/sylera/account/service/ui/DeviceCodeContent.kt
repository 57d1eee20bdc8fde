/*
 * Renders the steps for a device-code sign-in as one centered column with even spacing: a prompt,
 * the login address, a second prompt, then the user code. The address and code come from the given
 * DeviceCodeFlowInfo. Each text has a test tag so UI tests can find it. A preview draws it in
 * AppTheme with sample values.
 */
package com.sylera.account.service.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sylera.account.service.R
import com.sylera.account.service.login.DeviceCodeFlowInfo
import com.dorritix.realcompose.ARText
import com.dorritix.realcompose.PreviewArc
import com.dorritix.realcompose.theme.ARTypographyTokens
import com.dorritix.realcompose.theme.AppTheme

/**
 * Used only on the user code, to spread its characters apart.
 */
private val CodeLetterSpacing = 12.sp
private val RegularItemSpacing = 28.dp

@Composable
fun DeviceCodeContent(
    flowInfo: DeviceCodeFlowInfo,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(RegularItemSpacing),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ARText(
            stringResource(R.string.auth0_navigate_to),
            style = ARTypographyTokens.heading4,
            modifier = Modifier.testTag("tip1"),
        )
        ARText(
            flowInfo.deviceCodeLoginUrl.removePrefix("https://"),
            style = ARTypographyTokens.heading2,
            modifier = Modifier.testTag("url"),
            maxLines = 1,
        )
        ARText(
            stringResource(R.string.auth0_enter_code),
            style = ARTypographyTokens.heading4,
            modifier = Modifier.testTag("tip2"),
        )
        // The style is copied, so only this text gets the wider letter spacing and heading2 itself
        // is unchanged.
        ARText(
            flowInfo.userCode,
            style = ARTypographyTokens.heading2.copy(
                letterSpacing = CodeLetterSpacing
            ),
            modifier = Modifier.testTag("code"),
        )
    }
}

@PreviewArc
@Composable
private fun DeviceCodeContentPreview() {
    AppTheme {
        // Only the login URL and user code are shown; the other fields are filled in just to build
        // the object.
        DeviceCodeContent(
            DeviceCodeFlowInfo(
                deviceCodeLoginUrl = "https://example.com/device",
                deviceCodeLoginUrlWithCode = "https://example.com/device?user_code=ABCD-EFGH",
                userCode = "ABCD-EFGH",
                deviceCode = "1234567890",
                pollingIntervalSeconds = 5,
                expiresInSeconds = 300,
            )
        )

    }
}
