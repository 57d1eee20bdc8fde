/*
 * Supplies Compose previews with each provisioning UI state, each paired with a readable label
 * used as the preview's display name.
 */
package com.sylera.account.service.provisioning

import androidx.compose.ui.tooling.preview.PreviewParameterProvider

internal class ProvisioningStateProvider : PreviewParameterProvider<Pair<String, ProvisioningUiState>> {

    /**
     * Order here fixes preview indices. getDisplayName walks the sequence to the index, so index 2
     * yields "Failed | NoNetwork".
     */
    override val values = sequenceOf(
        "Connecting" to ProvisioningUiState.Connecting,
        "TakingLonger" to ProvisioningUiState.TakingLonger,
        "Failed | NoNetwork" to ProvisioningUiState.Failed.NoNetwork,
        "Failed | NoInternet" to ProvisioningUiState.Failed.NoInternet,
        "Failed | RebootRequired" to ProvisioningUiState.Failed.RebootRequired,
        "Failed | ContactSupport" to ProvisioningUiState.Failed.ContactSupport,
    )

    // Preview label is the first element of each pair
    override fun getDisplayName(index: Int): String = values.elementAt(index).first
}
