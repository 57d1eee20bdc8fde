@file:JvmName("DeviceCodeFlowInfoKt")

package com.sylera.account.service.login

import com.sylera.account.service.auth0.Auth0DeviceCodeResponse

/**
 * Extension to map API response data to Display model.
 */
public fun Auth0DeviceCodeResponse.toFlowInfo(loginUrl: String): DeviceCodeFlowInfo =
  DeviceCodeFlowInfo(
    userCode = userCode,
    deviceCodeLoginUrl = loginUrl,
    deviceCodeLoginUrlWithCode = deviceCodeLoginUrlWithCode,
    deviceCode = deviceCode,
    expiresInSeconds = expiresIn,
    pollingIntervalSeconds = interval,
  )
