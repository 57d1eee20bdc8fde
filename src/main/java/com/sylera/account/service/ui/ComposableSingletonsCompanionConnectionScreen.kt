/*
 * Two design-time previews of CompanionConnectionScreen with no-op callbacks: one with isConnected
 * false, and one with it true, which is named as the loading state.
 */
package com.sylera.account.service.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

@Composable
@Preview(showBackground = true)
private fun CompanionConnectionScreenPreview() {
  CompanionConnectionScreen(
    isConnected = false,
    onNavigateBack = {},
    onCancelRequest = {}
  )
}

@Composable
@Preview(showBackground = true)
private fun CompanionConnectionScreenPreviewLoading() {
  CompanionConnectionScreen(
    isConnected = true,
    onNavigateBack = {},
    onCancelRequest = {}
  )
}
