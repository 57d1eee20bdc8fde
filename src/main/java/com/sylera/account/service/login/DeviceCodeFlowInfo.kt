package com.sylera.account.service.login

/**
 * Parameters required to display the QR Code and the Verification URL.
 * Initializes with validation to ensure polling and expiration logic remains sound.
 */
public data class DeviceCodeFlowInfo(
  val userCode: String,
  val deviceCodeLoginUrl: String,
  val deviceCodeLoginUrlWithCode: String,
  val deviceCode: String,
  val expiresInSeconds: Long,
  val pollingIntervalSeconds: Long,
) {
  init {
    // Both values must be positive; a zero or negative value from the response fails construction
    // with IllegalArgumentException.
    require(expiresInSeconds > 0L) { "expiresInSeconds must be positive" }
    require(pollingIntervalSeconds > 0L) { "pollingIntervalSeconds must be positive" }
  }
}
