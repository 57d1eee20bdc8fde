/*
 * Feeds Compose previews both error states, each paired with a label that serves as that preview's
 * display name.
 */
package com.sylera.account.service.internet

import androidx.compose.ui.tooling.preview.PreviewParameterProvider

internal class InternetUiStateProvider : PreviewParameterProvider<Pair<String, InternetUiState.Error>> {
    override val values: Sequence<Pair<String, InternetUiState.Error>> = sequenceOf(
        "NoNetwork" to InternetUiState.NoNetwork,
        "NoInternet" to InternetUiState.NoInternet
    )

    override fun getDisplayName(index: Int): String {
        // An index beyond the two entries throws from elementAt.
        return values.elementAt(index).first
    }
}
