package com.dorritix.shared.viewmodel.overview

import com.dorritix.shared.domain.model.Privacy
import com.dorritix.shared.domain.model.WifiProtectionType
import com.dorritix.shared.viewmodel.KmpViewState

/**
 * Immutable screen state whose canConnect is computed once in init, so each copy() runs the check
 * again with the new values.
 */
data class WiFiEapScreenState(
    val selectedEapMethod: EapMethodScreenState = EapMethodScreenState.EapPeapScreenState(),
    val connectState: ConnectState = ConnectState.Idle,
    val ssid: String? = null,
    val isHidden: Boolean = false,
    val privacy: Privacy = Privacy.USE_RANDOMIZED_MAC,
    val protectionType: WifiProtectionType = WifiProtectionType.NONE,
    val password: String? = null,
    val warnAboutNoEncryption: Boolean = false
) : KmpViewState {
    
    /**
     * Determines whether connection can be attempted based on current state.
     */
    val canConnect: Boolean

    init {
        this.canConnect =
            run {
                // Only Idle or CouldNotConnect permit an attempt; any other ConnectState makes
                // canConnect false before the other fields are checked.
                val canConnect = connectState == ConnectState.Idle ||
                        connectState == ConnectState.CouldNotConnect
                
                if (!canConnect) {
                    false
                } else if (ssid.isNullOrBlank()) {
                    // A null, empty or whitespace-only SSID blocks connecting whatever the
                    // protection type.
                    false
                } else {
                    // The when has no else branch, so adding a WifiProtectionType value requires a
                    // branch here or this will not compile.
                    when (protectionType) {
                        WifiProtectionType.NONE -> true
                        // For example, a password of "  " counts as blank, so canConnect is false.
                        WifiProtectionType.WEP, WifiProtectionType.WPA_PSK -> !password.isNullOrBlank()
                        // WPA_EAP ignores password and defers entirely to the selected method's
                        // validate().
                        WifiProtectionType.WPA_EAP -> selectedEapMethod.validate()
                    }
                }
            }
    }

    /**
     * Created once when the companion is initialized and shared by every WiFiEapScreenState.
     */
    companion object {
        /**
         * Default EAP method options available for selection.
         */
        val eapMethodDefaults: List<EapMethodScreenState> = listOf(
            EapMethodScreenState.EapPeapScreenState(),
            EapMethodScreenState.EapPwdScreenState(),
            EapMethodScreenState.EapTlsScreenState(),
            EapMethodScreenState.EapTtlsScreenState()
        )
    }
}
