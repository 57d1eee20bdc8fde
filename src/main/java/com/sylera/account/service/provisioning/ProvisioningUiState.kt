/*
 * Provisioning screen states are connecting, taking longer, or one of four causes under Failed, so
 * callers can match any failure together.
 */
package com.sylera.account.service.provisioning

sealed interface ProvisioningUiState {
    data object Connecting : ProvisioningUiState
    data object TakingLonger : ProvisioningUiState
    sealed interface Failed : ProvisioningUiState {
        data object NoNetwork : Failed
        data object NoInternet : Failed
        data object RebootRequired : Failed
        data object ContactSupport : Failed
    }
}
