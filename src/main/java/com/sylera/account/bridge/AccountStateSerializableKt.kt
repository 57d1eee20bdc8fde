package com.sylera.account.bridge

import com.sylera.account.model.Account
import com.sylera.account.model.AccountState
import com.sylera.account.model.DeviceAccountInfo
import com.sylera.account.model.Feature
import com.sylera.account.model.UserAccountInfo
import com.sylera.account.model.Workspace
import com.sylera.account.model.subscriptionPlanOrCore
import com.diamondedge.logging.logging
import kotlin.time.Instant

/**
 * Shared logger for this file, used only to report unknown feature keys.
 */
private val log = logging("AccountStateSerializable")

/** Maps an [AccountState] to its [AccountStateSerializable] wire form. */
fun AccountState.toSerializable(): AccountStateSerializable = when (this) {
  is AccountState.NoAccount -> AccountStateSerializable(account = null)
  is AccountState.DeviceOnly,
  is AccountState.Authenticated,
  -> AccountStateSerializable(account = toAccountSerializable())
}

/**
 * Maps an [AccountSerializable] back into the corresponding domain [AccountState]:
 * Authenticated when a user is present, DeviceOnly otherwise.
 */
fun AccountSerializable.toDomain(): AccountState {
  val features = toDomainFeatures()
  // Only whole seconds survive the trip, because the outbound mapping writes
  // validUntil.epochSeconds.
  val validUntil = Instant.fromEpochSeconds(validUntilEpochSeconds)
  val plan = subscriptionPlanOrCore(plan)
  // A non-null user yields Authenticated and a null user yields DeviceOnly; a missing workspace
  // stays null in either case.
  return user?.let { user ->
    AccountState.Authenticated(
      deviceAccount = device.toDomain(),
      userAccount = user.toDomain(),
      features = features,
      workspace = workspace?.toDomain(),
      plan = plan,
      validUntil = validUntil,
    )
  } ?: AccountState.DeviceOnly(
    deviceAccount = device.toDomain(),
    features = features,
    workspace = workspace?.toDomain(),
    validUntil = validUntil,
    plan = plan,
  )
}

// ── Domain <-> wire helpers ────────────────────────────────────────────────────────────────────

private fun Account.toAccountSerializable(): AccountSerializable = AccountSerializable(
  device = deviceAccount.toSerializable(),
  user = userAccount?.toSerializable(),
  featureKeys = features.map { it.key },
  workspace = workspace?.toSerializable(),
  validUntilEpochSeconds = validUntil.epochSeconds,
  plan = plan.value,
)

private fun DeviceAccountInfo.toSerializable(): DeviceAccountInfoSerializable =
  DeviceAccountInfoSerializable(id = id, name = name)

private fun UserAccountInfo.toSerializable(): UserAccountInfoSerializable =
  UserAccountInfoSerializable(id = id, name = name, email = email, avatarUrl = avatarUrl)

private fun Workspace.toSerializable(): WorkspaceSerializable =
  WorkspaceSerializable(id = id, name = name)

private fun DeviceAccountInfoSerializable.toDomain(): DeviceAccountInfo =
  DeviceAccountInfo(id = id, name = name)

private fun UserAccountInfoSerializable.toDomain(): UserAccountInfo =
  UserAccountInfo(id = id, name = name, email = email, avatarUrl = avatarUrl)

private fun WorkspaceSerializable.toDomain(): Workspace = Workspace(id = id, name = name)

/**
 * Resolves wire feature keys to known [Feature] instances, dropping any key this client
 * doesn't recognise and logging how many were skipped.
 */
private fun AccountSerializable.toDomainFeatures(): Set<Feature> {
  // The lookup is rebuilt from Feature.all on every call, so any feature whose key is absent there
  // is never restored.
  val byKey = Feature.all.associateBy { it.key }
  val resolved = featureKeys.mapNotNull { byKey[it] }.toSet()
  // Repeated keys collapse in the set, so with keys ["a","a","x"] and only "a" known, resolved has
  // size 1 and dropped is 2.
  val dropped = featureKeys.size - resolved.size
  if (dropped > 0) {
    log.d { "Ignoring $dropped unknown feature keys" }
  }
  return resolved
}
