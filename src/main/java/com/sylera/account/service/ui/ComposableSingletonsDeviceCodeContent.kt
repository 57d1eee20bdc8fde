/*
 * Renders DeviceCodeContent in a design-time preview with fixed sample flow info. The sample URL
 * with code carries the same user code as userCode, so both shown values match.
 */
package com.sylera.account.service.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.sylera.account.service.login.DeviceCodeFlowInfo

@Composable
@Preview(showBackground = true)
private fun DeviceCodeContentPreview() {
  DeviceCodeContent(
    flowInfo = DeviceCodeFlowInfo(
      userCode = "ABCD-EFGH",
      deviceCodeLoginUrl = "https://portal.example/activate",
      deviceCodeLoginUrlWithCode = "https://login.example/activate?user_code=ABCD-EFGH",
      deviceCode = "preview",
      expiresInSeconds = 900,
      pollingIntervalSeconds = 5
    )
  )
}
