/*
 * Models each stage of a scrcpy screen-share as a sealed set of view states, from Idle through P2P
 * setup and Connecting to Connected, Error or Closed. Only Connected holds a live session, and
 * closing it ends that session.
 */
package com.dorritix.shared.screenshare.ui

import com.dorritix.shared.domain.model.p2p.P2pConnectionType
import com.dorritix.shared.screenshare.ScrcpySession
import com.dorritix.shared.screenshare.model.Resolution
import com.dorritix.shared.utils.CStateFlow
import com.dorritix.shared.viewmodel.KmpViewState
import java.io.Closeable

sealed class ScrcpyScreenState : KmpViewState {
    data object Idle : ScrcpyScreenState()

    data class EstablishingP2pConnection(
        val isNavigationEnabled: Boolean = true,
        val isCheckingServerAvailability: Boolean = false,
        val connectionType: P2pConnectionType,
    ) : ScrcpyScreenState()

    data class Connecting(
        val address: String,
        val connectionType: P2pConnectionType,
    ) : ScrcpyScreenState()

    data class Connected(
        val address: String,
        val connectionType: P2pConnectionType,
        internal val scrcpySession: ScrcpySession,
    ) : ScrcpyScreenState(),
        Closeable {
        /**
         * Holds the session's own flow, not a copy, so observers see every update the session
         * publishes.
         */
        val videoStream: CStateFlow<ScrcpySession.VideoStream?> = scrcpySession.videoStream

        // Falls back to 1080x1920 while no video stream is available yet
        fun getSharedScreenResolution(): Resolution = scrcpySession.videoStream.value?.resolution ?: Resolution(1080, 1920)

        /**
         * Closing any copy of this data class closes the shared session, because copies keep the
         * same session reference.
         */
        override fun close() {
            scrcpySession.close()
        }
    }

    data class Error(
        val error: ScrcpyScreenError,
    ) : ScrcpyScreenState()

    data object Closed : ScrcpyScreenState()
}
