/*
 * Supplies every logout state to previews and labels each by its enum name, so index 1 shows as
 * Success.
 */
package com.sylera.account.service.logout

import androidx.compose.ui.tooling.preview.PreviewParameterProvider

class LogoutViewStateProvider : PreviewParameterProvider<LogoutViewState> {
    override val values = LogoutViewState.entries.asSequence()

    override fun getDisplayName(index: Int) = LogoutViewState.entries[index].name
}
