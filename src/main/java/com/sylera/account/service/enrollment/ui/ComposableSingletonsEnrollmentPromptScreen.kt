/*
 * Compose building blocks: two heading titles read from string resources, a warning image and a
 * circular progress spinner. Both titles carry the "result_title" test tag and both icons the
 * "result_icon" tag, so a UI test finds whichever variant is shown with one lookup. The image and
 * the spinner share IconSize, so swapping one for the other keeps the layout the same size.
 */
package com.sylera.account.service.enrollment.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.sylera.account.service.R
import com.dorritix.realcompose.ARCircularProgressIndicator
import com.dorritix.realcompose.ARText
import com.dorritix.realcompose.theme.ARTypographyTokens
import com.dorritix.realcompose.theme.AppTheme

@Composable
private fun ConfirmTitle() {
  ARText(
    text = stringResource(R.string.enrollment_confirm_title),
    style = ARTypographyTokens.heading2,
    modifier = Modifier.testTag("result_title"),
  )
  // Only the confirm title is followed by this gap; the submitting title has no spacing beneath
  // it.
  Spacer(modifier = Modifier.height(12.dp))
}

@Composable
private fun SubmittingTitle() {
  ARText(
    text = stringResource(R.string.enrollment_submitting_title),
    style = ARTypographyTokens.heading2,
    modifier = Modifier.testTag("result_title"),
  )
}

@Composable
internal fun WarningIcon() {
  Image(
    painter = painterResource(R.drawable.account_ic_warning_amber),
    contentDescription = null,
    modifier = Modifier.size(IconSize).testTag("result_icon"),
  )
}

@Composable
private fun ResultProgress() {
  ARCircularProgressIndicator(
    modifier = Modifier.size(IconSize).testTag("result_icon"),
    color = AppTheme.colors.progressIndicator,
  )
}
