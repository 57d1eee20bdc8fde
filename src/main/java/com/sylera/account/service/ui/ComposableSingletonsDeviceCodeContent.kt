package com.sylera.account.service.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.sylera.account.service.login.DeviceCodeFlowInfo

@Composable
@Preview(showBackground = true)
private fun DeviceCodeContentPreview() {
  // Sample values only; verificationUriComplete carries the same user code as userCode so the
  // preview shows matching text.
  DeviceCodeContent(
    deviceCodeFlowInfo = DeviceCodeFlowInfo(
      userCode = "ABCD-EFGH",
      verificationUri = "https://portal.example/activate",
      verificationUriComplete = "https://login.example/activate?user_code=ABCD-EFGH",
      deviceCode = "preview",
      expiresInSeconds = 900,
      intervalSeconds = 5
    )
  )
}
