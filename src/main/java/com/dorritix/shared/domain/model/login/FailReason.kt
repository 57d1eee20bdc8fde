package com.dorritix.shared.domain.model.login

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Why a sign-in attempt failed.
 */
@Serializable
sealed class FailReason {

    /** The network could not be reached. */
    @SerialName("network")
    @Serializable
    data object Network : FailReason()

    /** The BLE link dropped. */
    @SerialName("ble_drop")
    @Serializable
    data object BleDrop : FailReason()

    /** Auth0 denied the sign-in, with the reason when it is a known one. */
    @SerialName("auth0")
    @Serializable
    data class Auth0(val denyReason: DenyReason? = null) : FailReason()

    /** The user backed out or the flow was cancelled. */
    @SerialName("cancelled")
    @Serializable
    data object Cancelled : FailReason()

    /** Any other failure. */
    @SerialName("unknown")
    @Serializable
    data object Unknown : FailReason()
}
