/*
 * Previews two parts of the login success screen on their own: the check-circle image and the
 * localized success title in heading2 style, each tagged so tests can find it.
 */
package com.sylera.account.service.ui

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.tooling.preview.Preview
import com.sylera.account.service.R
import com.dorritix.realcompose.ARText
import com.dorritix.realcompose.theme.ARTypographyTokens

@Composable
@Preview(showBackground = true)
private fun LoginSuccessIconPreview() {
  // A null content description makes accessibility services treat the icon as decorative and skip
  // it.
  Image(
    painterResource(R.drawable.check_circle),
    contentDescription = null,
    modifier = Modifier.testTag("result_icon")
  )
}

@Composable
@Preview(showBackground = true)
private fun LoginSuccessTitlePreview() {
  // The title is read from string resources, so it follows the current configuration's locale.
  ARText(
    text = stringResource(R.string.auth0_welcome_login_successful_title),
    style = ARTypographyTokens.heading2,
    modifier = Modifier.testTag("result_title")
  )
}
