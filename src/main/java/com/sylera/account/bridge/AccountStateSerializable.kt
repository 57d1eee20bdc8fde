package com.sylera.account.bridge

import kotlinx.serialization.Serializable

/**
 * Wire representation of [AccountState].
 *
 * When [account] is null, no account is linked. When non-null, the inner [AccountSerializable]
 * carries a domain account (DeviceOnly or Authenticated).
 */
@Serializable
data class AccountStateSerializable(
  val account: AccountSerializable? = null,
)
