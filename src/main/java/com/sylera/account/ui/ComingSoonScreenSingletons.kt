/*
 * Holds the composable lambda that renders the localized coming soon string as a heading with 48dp
 * side padding and a test tag that UI tests can find, plus a design-time preview of the screen.
 */
package com.sylera.account.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.sylera.account.R
import com.dorritix.realcompose.ARText
import com.dorritix.realcompose.theme.ARTypographyTokens

// Message shown inside the gate card on the coming soon screen.
internal val comingSoonMessage: @Composable BoxScope.() -> Unit = {
    ARText(
        text = stringResource(R.string.libs_account_coming_soon),
        style = ARTypographyTokens.heading2,
        modifier = Modifier.testTag("coming_soon_text").padding(horizontal = 48.dp)
    )
}

@Preview
@Composable
private fun ComingSoonScreenPreview() {
    // The only argument is an empty lambda, so the preview renders without wiring any real
    // callback.
    ComingSoonScreenContent({})
}
