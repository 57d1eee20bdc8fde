/*
 * Drives the platform screen-share view model against a ScreenSharePeer that plays the glasses'
 * end of the session. The scripted glasses report only a network address, "localhost", for the
 * peer. After the Wi-Fi Direct attempt times out, the view model has to pick that address with
 * connection type Network. The peer then sends one CONFIG-flagged video packet, which makes the
 * video stream appear. The resolution the view model reports must match the size the peer was
 * built with. Finally, a key event from the screen must reach the peer's control channel as a
 * ProtoBuf-encoded ControlEvent. Teardown closes the peer, stops the graph and empties the
 * advertised glasses.
 */
package com.dorritix.shared.screenshare

import com.dorritix.shared.blebridge.commands.command.ListenARDeviceIP
import com.dorritix.shared.blebridge.commands.command.SetupSecondaryConnection
import com.dorritix.shared.domain.model.ARDeviceIP
import com.dorritix.shared.domain.model.p2p.P2pConnectionType
import com.dorritix.shared.screenshare.model.ControlEvent
import com.dorritix.shared.screenshare.model.Resolution
import com.dorritix.shared.screenshare.model.VideoPacket
import com.dorritix.shared.screenshare.ui.AndroidScrcpyScreenViewModel
import com.dorritix.shared.screenshare.ui.ScrcpyScreenState
import android.host.StandInAdvertisement
import android.host.StandInPeripheral
import java.util.concurrent.TimeUnit
import kotlinx.serialization.protobuf.ProtoBuf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import servers.ScreenSharePeer
import testing.answer
import testing.connectedToGlassesInRange
import testing.idleMain
import testing.standInGlasses
import testing.startCompanion
import testing.stopCompanion

/**
 * C13: the screen-share screen's view model, from the platform module: no glasses in Wi-Fi Direct
 * range, so it falls back to the glasses' network address, opens the session there, gets their
 * screen's size and sends input back.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ScreenShareSessionTest {
    private val koin = startCompanion()
    /**
     * These 1280x720 values are what the Resolution assertion below expects, given there by name
     * as height 720 and width 1280.
     */
    private val peer = ScreenSharePeer(width = 1280, height = 720)
    /**
     * The advertised list is reset so a later test does not find these glasses in range.
     */
    @After fun stop() { peer.close(); stopCompanion(); StandInAdvertisement.inRange.value = emptyList() }

    @Test fun theScreenIsSharedOverTheGlassesNetworkAddress() {
        val glasses = standInGlasses("Arc3 Demo", true, SetupSecondaryConnection(), ListenARDeviceIP())
        (glasses.peripheral as StandInPeripheral).answer(ListenARDeviceIP(), ARDeviceIP(hotspotIp = null, networkIp = "localhost", wifiDirectIp = null))
        StandInAdvertisement.inRange.value = listOf(glasses)
        connectedToGlassesInRange()
        val screen = koin.get<AndroidScrcpyScreenViewModel>()
        screen.connectToDevice()
        // the Wi-Fi Direct setup gives up after its 20 s, on the main looper's clock
        repeat(3000) { if (screen.state.value !is ScrcpyScreenState.Connected) { idleMain(); Thread.sleep(2) } }
        // The cast fails the test if the loop ended without a Connected state.
        val connected = screen.state.value as ScrcpyScreenState.Connected
        assertEquals("localhost" to P2pConnectionType.Network, connected.address to connected.connectionType)
        // Blocks until the session has actually connected to the peer. A video packet sent before
        // that could be lost.
        peer.awaitConnected()

        peer.sendVideo(VideoPacket.Flag.CONFIG.type, 0, byteArrayOf(0, 0, 0, 1, 0x67, 1, 0, 0, 0, 1, 0x68, 4))
        // videoStream stays null until the CONFIG packet has been handled, so the resolution is
        // read only after this wait.
        repeat(500) { if (connected.videoStream.value == null) { idleMain(); Thread.sleep(10) } }
        assertEquals(Resolution(height = 720, width = 1280), connected.getSharedScreenResolution())
        screen.sendKeyEvent(ScrcpySession.KEYCODE_DEL)
        var sent: ByteArray? = null
        // Each round idles the looper, then waits up to 10 ms for an event. The loop stops at the
        // first one received, and sent!! fails the test if none came.
        repeat(500) { if (sent == null) { idleMain(); sent = peer.controlEvents.poll(10, TimeUnit.MILLISECONDS) } }
        // The key code constant arrives as the value 67 inside a KeycodeEvent.
        assertEquals(ControlEvent.KeycodeEvent(67), ProtoBuf.decodeFromByteArray(ControlEvent.serializer(), sent!!))
        // Called by hand, since no ViewModelStore clears the view model in this test.
        screen.onCleared()
    }
}
