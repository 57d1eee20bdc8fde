/*
 * Connects to a screen-sharing device and decodes its video stream onto an Android surface.
 * connectToDevice tries to set up WiFi Direct within a time limit and falls back to the device's
 * network IP, then passes the chosen address to initializeSocketWithServer. The init block watches
 * state for a Connected video stream and pairs it with the surface that onResume and onPause set.
 * From each pair it creates or reconfigures a single VideoDecoder, or stops it. onCleared closes
 * that decoder.
 */
package com.dorritix.shared.screenshare.ui

import android.view.Surface
import com.diamondedge.logging.logging
import com.dorritix.coroutines.AppDispatchers
import com.dorritix.shared.ConnectivityState
import com.dorritix.shared.ConnectivityStateHolder
import com.dorritix.shared.WiFiDirect
import com.dorritix.shared.WifiDirectConnectionResult
import com.dorritix.shared.blebridge.link.Link
import com.dorritix.shared.domain.link.LinkRepository
import com.dorritix.shared.domain.model.p2p.P2pConnectionType
import com.dorritix.shared.screenshare.VideoDecoder
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.mapNotNull

class AndroidScrcpyScreenViewModel(
    private val wifiDirect: WiFiDirect,
    private val linkRepository: LinkRepository,
    private val connectivityStateHolder: ConnectivityStateHolder,
    appDispatchers: AppDispatchers,
) : ScrcpyScreenViewModel(appDispatchers, linkRepository) {

    companion object {
        private val log = logging()

        /**
         * The 20-second limit covers the whole WiFi Direct setup, including both nested 10-second
         * IP waits, so an IP wait can be cut short by the outer limit.
         */
        private val WIFI_DIRECT_SETUP_TIMEOUT = 20.seconds
        private val ARC_IP_WAITING_TIMEOUT = 10.seconds
    }

    /**
     * Created once and then reused: later stream or surface changes reconfigure it, and only
     * onCleared closes and drops it.
     */
    private var videoDecoder: VideoDecoder? = null
    /**
     * Null while the screen is paused, which stops decoding.
     */
    private val surface = MutableStateFlow<Surface?>(null)

    init {
        viewModelScope.launch {
            // States other than Connected are skipped, and flatMapLatest switches to the stream
            // flow of the newest Connected state.
            state
                .mapNotNull { (it as? ScrcpyScreenState.Connected)?.videoStream }
                .flatMapLatest { it }
                .combine(surface) { videoStream, surface ->
                    videoStream to surface
                }
                .collectLatest { (videoStream, surface) ->
                    log.d { "Stream state change: videoStream:$videoStream surface:$surface" }
                    // Decoding needs both a stream and a surface; collectLatest cancels handling
                    // of an older pair when a newer one arrives.
                    if (videoStream != null && surface != null) {
                        log.i { "Ready for decode" }

                        val decoder = videoDecoder
                        if (decoder != null) {
                            decoder.reconfigure(
                                surface = surface,
                                videoStream = videoStream,
                            )
                        } else {
                            videoDecoder = VideoDecoder(
                                surface = surface,
                                videoStream = videoStream,
                                appDispatchers = appDispatchers,
                                parentScope = viewModelScope,
                            )
                        }
                    } else {
                        log.i { "Stopping decode" }
                        // Stopping keeps the instance, so the next ready pair reconfigures it
                        // instead of building a new decoder.
                        videoDecoder?.stop()
                    }
                }
        }
    }

    fun connectToDevice() {
        // Precondition: calling this outside Idle throws IllegalStateException.
        val idleState = (currentState as? ScrcpyScreenState.Idle)
            ?: error("State needs to be in ${ScrcpyScreenState.Idle::class.qualifiedName}")
        val link = linkRepository.link.value

        if (link == null) {
            onError()
            return
        }

        viewModelScope.launch {
            val pin = WiFiDirect.generatePin()
            val p2pType = P2pConnectionType.WiFiDirect(
                pin = pin
            )
            // Yields null on timeout, on a Failure result, or when the inner IP wait gives up;
            // each case leads to the network fallback.
            val wifiDirectIP = withTimeoutOrNull(
                timeout = WIFI_DIRECT_SETUP_TIMEOUT,
            ) {
                log.d { "Getting IP via WiFi direct" }
                currentState = ScrcpyScreenState.EstablishingP2pConnection(
                    connectionType = p2pType,
                )
                link.setupSecondaryConnection(p2pType)
                wifiDirect.initiateDiscovery()
                log.d { "Waiting for AR Device address..." }
                // The peer list can only be matched once the link reports the device's WiFi Direct
                // address.
                val arDeviceAddr = link.wifiDirectAddress.filterNotNull().first()
                log.d { "Waiting for discover $arDeviceAddr..." }
                // wait for the device to appear in the peer list
                wifiDirect.peerList.first {
                    it?.any { peer -> peer.deviceAddress == arDeviceAddr } == true
                }
                // Remembered so that a fresh connection's IP can be told apart from one left over
                // from an earlier session.
                val ipBeforeWifiDirect = link.arDeviceIp.value?.wifiDirectIp
                log.d { "Finished discover, connecting..." }
                // try to connect
                when (wifiDirect.connect(arDeviceAddr, pin)) {
                    WifiDirectConnectionResult.AlreadyConnected -> {
                        log.d { "WiFi Direct Connected. Waiting for a non-null IP" }
                        link.firstWifiDirectIpOrNull()
                    }
                    WifiDirectConnectionResult.ConnectedSuccessfully -> {
                        log.d {
                            "WiFi Direct Connected. " +
                                    "Waiting for p2p IP (different than $ipBeforeWifiDirect)"
                        }
                        link.firstWifiDirectIpOrNull { it != ipBeforeWifiDirect }
                    }
                    is WifiDirectConnectionResult.Failure -> null
                }
            }


            if (wifiDirectIP != null) {
                initializeSocketWithServer(wifiDirectIP, p2pType)
            } else {
                // Falls back to the plain network IP and marks the connection type as Network.
                val networkIp = link.arDeviceIp.value?.networkIp
                if (networkIp != null) {
                    initializeSocketWithServer(networkIp, P2pConnectionType.Network)
                } else {
                    onError()
                }

            }
        }
    }

    fun onResume(surface: Surface) {
        // Qualified because the parameter shadows the surface field.
        this@AndroidScrcpyScreenViewModel.surface.value = surface
    }

    fun onPause() {
        this@AndroidScrcpyScreenViewModel.surface.value = null
    }

    override fun onCleared() {
        videoDecoder?.close()
        videoDecoder = null
        super.onCleared()
    }

    /**
     * The error reason is chosen by whether phone WiFi is on at the moment of failure.
     */
    private fun onError() {
        currentState =
            if (connectivityStateHolder.wifiState.value == ConnectivityState.On) {
                ScrcpyScreenState.Error(ScrcpyScreenError.WIFI_DIRECT_CONNECTION_FAILED)
            } else {
                ScrcpyScreenState.Error(ScrcpyScreenError.PHONE_WIFI_OFF)
            }
    }

    /**
     * Returns the first non-null WiFi Direct IP that passes predicate, or null after 10 seconds or
     * if the flow ends without a match.
     */
    private suspend fun Link.firstWifiDirectIpOrNull(
        predicate: suspend (String) -> Boolean = { true },
    ): String? =
        withTimeoutOrNull(timeout = ARC_IP_WAITING_TIMEOUT) {
            this@firstWifiDirectIpOrNull.arDeviceIp
                .mapNotNull { it?.wifiDirectIp }
                .firstOrNull(predicate)
        }


}
