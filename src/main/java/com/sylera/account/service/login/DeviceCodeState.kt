package com.sylera.account.service.login

import com.sylera.account.service.auth0.Auth0TokenResponse

/**
 * Represents the immutable snapshot of the Device Code authentication process.
 */
public sealed interface DeviceCodeState {

  /** Initial state. */
  public data object Init : DeviceCodeState

  /** State while awaiting the initial device code response. */
  public data object Loading : DeviceCodeState

  /** State representing an active session waiting for the user to authenticate. */
  public data class Active(
    val info: DeviceCodeFlowInfo,
  ) : DeviceCodeState

  /**
   * State representing a refresh of the device code.
   * Keeps the last info so the UI can remain stable.
   */
  public data class Refreshing(
    val lastInfo: DeviceCodeFlowInfo,
  ) : DeviceCodeState

  /** Terminal states for the device code flow. */
  public sealed interface Terminal : DeviceCodeState

  /** Terminal state carrying the cause of a failure. */
  public data class CodeError(
    val cause: Throwable,
  ) : Terminal

  /** Terminal state when the device code has expired. */
  public data object TimedOut : Terminal

  /** Terminal state for a failed login, with the error and an optional description. */
  public data class LoginFailed(
    val error: String,
    val description: String?,
  ) : Terminal

  /**
   * Successfully completed login.
   */
  public data class Success(
    val token: Auth0TokenResponse,
  ) : Terminal
}
