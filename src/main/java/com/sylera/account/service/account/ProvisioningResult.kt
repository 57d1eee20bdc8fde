package com.sylera.account.service.account

/**
 * Result of the device provisioning.
 *
 * [Success] means the device was provisioned. [AlreadyExists] means it had already been
 * provisioned. Whether a [Failure] is retryable is a property of the [Failure] subtype,
 * never of this type.
 */
sealed interface ProvisioningResult {
    data object Success : ProvisioningResult
    data object AlreadyExists : ProvisioningResult
    /**
     * Only Failure carries a retry flag; Success and AlreadyExists end provisioning, so callers
     * check retryable only after matching a Failure subtype.
     */
    sealed interface Failure : ProvisioningResult { val retryable: Boolean
        // Device identity problems
        data object DeviceServiceUnreachable : Failure { override val retryable =false }
        data object DeviceIdentityNotReady : Failure { override val retryable = false }
        // Auth problems
        data object InvalidCredentials : Failure { override val retryable = false }
        data object DeviceRejected : Failure { override val retryable = false }
        // Transient reasons
        data object ServerUnavailable : Failure { override val retryable = true }
        data object LocalAccountError : Failure { override val retryable = true }
    }
}
