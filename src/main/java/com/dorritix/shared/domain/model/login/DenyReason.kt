package com.dorritix.shared.domain.model.login

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The known reasons a sign-in can be denied. The serial names are the wire
 * form, so renaming one changes the serialized output.
 */
@Serializable
enum class DenyReason {
    /**
     * Entries are matched by serial name, not by order, so reordering them leaves the wire form
     * unchanged. A name not listed here has no entry to decode to.
     */
    @SerialName("email_not_verified") EmailNotVerified,

    @SerialName("invalid_pairing_code") InvalidPairingCode,

    @SerialName("workspace_access_denied") WorkspaceAccessDenied,

    @SerialName("device_unassigned") DeviceUnassigned,

    @SerialName("workspace_scope_invalid") WorkspaceScopeInvalid,

    @SerialName("provision_denied") ProvisionDenied,

    @SerialName("entitlements_unavailable") EntitlementsUnavailable,

    @SerialName("workspace_check_unavailable") WorkspaceCheckUnavailable,

    @SerialName("entitlements_misconfigured") EntitlementsMisconfigured,

    @SerialName("account_link_inconsistency") AccountLinkInconsistency,

    @SerialName("workspace_swap_forbidden_on_device_token") WorkspaceSwapForbiddenOnDeviceToken,

    @SerialName("pairing_scope_forbidden_on_refresh") PairingScopeForbiddenOnRefresh,
}
