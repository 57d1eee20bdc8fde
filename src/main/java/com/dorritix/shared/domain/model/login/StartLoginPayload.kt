package com.dorritix.shared.domain.model.login

import com.dorritix.shared.domain.model.Redacted
import kotlinx.serialization.Serializable

/**
 * Payload exchanged to initiate authentication across devices.
 *
 * @property displayName Display name of the smart glasses user.
 * @property email Email address of the handheld user.
 */
@Serializable
public data class StartLoginPayload(
    val displayName: Redacted,
    val email: Redacted,
)
