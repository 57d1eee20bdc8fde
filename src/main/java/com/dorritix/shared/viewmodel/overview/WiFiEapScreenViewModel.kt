/*
 * Holds the state of a screen for joining a Wi-Fi network and turns it into a connection request
 * on the current link. The setters and init fill the shared WiFiEapScreenState. connect reads that
 * state, builds a request that fits the protection type and sends it through the link from
 * LinkRepository. It then moves connectState from AttemptingConnect to Connected or
 * CouldNotConnect. After a successful WPA_EAP connection, the EAP details are saved through
 * ConnectionsSettings, and a use case streams the no-encryption warning flag into the state for
 * the life of viewModelScope.
 */
package com.dorritix.shared.viewmodel.overview

import com.diamondedge.logging.logging
import com.dorritix.shared.domain.link.LinkRepository
import com.dorritix.shared.domain.link.ObserveNoEncryptionWarningUseCase
import com.dorritix.shared.domain.model.Privacy
import com.dorritix.shared.domain.model.WifiConnectionInfo
import com.dorritix.shared.domain.model.WifiProtectionType
import com.dorritix.shared.domain.model.errors.Either
import com.dorritix.shared.utils.ConnectionsSettings
import com.dorritix.shared.viewmodel.KmpViewModel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class WiFiEapScreenViewModel(
    private val linkRep: LinkRepository,
    private val connectionsSettings: ConnectionsSettings,
    observeNoEncryptionWarningUseCase: ObserveNoEncryptionWarningUseCase,
) : KmpViewModel<WiFiEapScreenState>(WiFiEapScreenState()) {

    /**
     * The warning flag is collected from construction on, so the state tracks it before any other
     * call.
     */
    init {
        observeNoEncryptionWarningUseCase()
            .onEach { warn -> updateState { copy(warnAboutNoEncryption = warn) } }
            .launchIn(viewModelScope)
    }

    /**
     * AttemptingConnect is set synchronously, before the coroutine is launched, so observers see
     * it at once.
     */
    fun connect() {
        updateState { copy(connectState = ConnectState.AttemptingConnect) }
        viewModelScope.launch {
            val ssid = currentState.ssid
            val link = linkRep.link.value

            // Without a link or an ssid (init or setSSID not yet called), the attempt ends in
            // CouldNotConnect and nothing is sent.
            if (link == null || ssid == null) {
                log.debug { "Link: $link or ssid:$ssid was null, returning" }
                updateState { copy(connectState = ConnectState.CouldNotConnect) }
                return@launch
            }

            log.debug { "Trying to connect using $currentState" }

            // This when is used as an expression with no else, so every WifiProtectionType value
            // needs a branch here.
            val result = when (currentState.protectionType) {
                // For WEP and WPA_PSK, setPassword must have been called before connect, because
                // the !! on password throws if it is still null.
                WifiProtectionType.WEP -> {
                    link.connectToWifiWEP(
                        WifiConnectionInfo.WifiSimpleConnectionInfo.WifiWEPConnectionInfo(
                            ssid = ssid,
                            password = currentState.password!!,
                            privacy = currentState.privacy,
                            isHidden = currentState.isHidden,
                        )
                    )
                }

                WifiProtectionType.WPA_PSK -> {
                    link.connectToWifiWpaPsk(
                        WifiConnectionInfo.WifiSimpleConnectionInfo.WifiWpaPskConnectionInfo(
                            ssid = ssid,
                            password = currentState.password!!,
                            privacy = currentState.privacy,
                            isHidden = currentState.isHidden,
                        )
                    )
                }

                // The EAP request comes from the selected method's own conversion, with ssid,
                // hidden flag and privacy passed in.
                WifiProtectionType.WPA_EAP -> link.connectToWifiWpaEap(
                    currentState.selectedEapMethod.toWifiEAPConnectionInfo(
                        ssid,
                        currentState.isHidden,
                        currentState.privacy
                    )
                )

                // An open network is sent without any password, even if one was set.
                WifiProtectionType.NONE -> {
                    link.connectToWifiOpen(
                        WifiConnectionInfo.WifiSimpleConnectionInfo.WifiOpenConnectionInfo(
                            ssid = ssid,
                            privacy = currentState.privacy,
                            isHidden = currentState.isHidden
                        )
                    )
                }
            }
            when (result) {
                is Either.Success -> {
                    log.debug { "Connected successfully" }
                    // currentState is read again after the suspending connect call, so the save
                    // decision and the saved method reflect the state at this moment.
                    if (currentState.protectionType == WifiProtectionType.WPA_EAP) {
                        saveWifiEAPSecrets(
                            ssid = ssid,
                            isHidden = currentState.isHidden,
                            currentState.selectedEapMethod,
                            currentState.privacy
                        )
                    }
                    updateState { copy(connectState = ConnectState.Connected) }
                }

                is Either.Failure -> {
                    val error = result.value
                    log.error { "Could not connect $error" }
                    updateState { copy(connectState = ConnectState.CouldNotConnect) }
                }
            }
        }
    }

    fun setEapMethodScreenState(newEapMethodScreenState: EapMethodScreenState) {
        updateState { copy(selectedEapMethod = newEapMethodScreenState) }
    }

    fun setPassword(password: String) {
        updateState { copy(password = password) }
    }

    fun setProtectionType(protectionType: WifiProtectionType) {
        updateState { copy(protectionType = protectionType) }
    }

    fun setPrivacy(privacy: Privacy) {
        updateState { copy(privacy = privacy) }
    }

    fun setSSID(ssid: String) {
        updateState { copy(ssid = ssid) }
    }

    /**
     * For example, init(s, "Office", false) gives WPA_EAP, while isHidden = true gives
     * DEFAULT_PROTECTION (WPA_PSK). Privacy is reset to DEFAULT_MAC_PRIVACY, and password and
     * selectedEapMethod keep their values.
     */
    fun init(connectState: ConnectState, ssid: String, isHidden: Boolean) {
        updateState {
            copy(
                connectState = connectState,
                ssid = ssid,
                isHidden = isHidden,
                privacy = DEFAULT_MAC_PRIVACY,
                protectionType = if (isHidden) DEFAULT_PROTECTION else WifiProtectionType.WPA_EAP
            )
        }
    }

    /**
     * Uses the same toWifiEAPConnectionInfo conversion as the connect request, so the stored
     * secret matches what was sent.
     */
    private fun saveWifiEAPSecrets(
        ssid: String,
        isHidden: Boolean,
        screenState: EapMethodScreenState,
        privacy: Privacy
    ) {
        log.debug { "Saving details about EAP network for future connection attempts." }
        connectionsSettings.saveEAPNetworkSecret(
            screenState.toWifiEAPConnectionInfo(ssid, isHidden, privacy)
        )
    }

    companion object {
        private val log = logging()
        /**
         * These are the defaults used by init for hidden networks and for MAC privacy.
         */
        val DEFAULT_PROTECTION = WifiProtectionType.WPA_PSK
        val DEFAULT_MAC_PRIVACY = Privacy.USE_RANDOMIZED_MAC
    }
}
