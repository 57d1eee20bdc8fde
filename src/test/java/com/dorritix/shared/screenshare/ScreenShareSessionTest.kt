package com.dorritix.shared.screenshare

import com.dorritix.coroutines.AppDispatchers
import com.dorritix.shared.screenshare.model.ControlEvent
import com.dorritix.shared.screenshare.model.Resolution
import com.dorritix.shared.screenshare.model.VideoPacket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.protobuf.ProtoBuf
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import servers.ScreenSharePeer

/** C13: a screen-share session with the glasses: their resolution, the stream's settings, frames, keyboard state and input sent back. */
class ScreenShareSessionTest {
    @Test fun theSessionReceivesTheScreenAndSendsInput(): Unit = runBlocking {
        val peer = ScreenSharePeer(width = 1280, height = 720)
        val scope = CoroutineScope(Dispatchers.Default + Job())
        try {
            val session = withTimeout(10_000) { ScrcpySession("localhost", AppDispatchers(main = Dispatchers.Default), scope) }
            peer.awaitConnected()
            val sps = byteArrayOf(0, 0, 0, 1, 0x67, 1, 2, 3)
            val pps = byteArrayOf(0, 0, 0, 1, 0x68, 4, 5)
            peer.sendVideo(VideoPacket.Flag.CONFIG.type, 0, sps + pps)
            val stream = withTimeout(10_000) { session.videoStream.filterNotNull().first() }
            assertEquals(Resolution(height = 720, width = 1280), stream.resolution)
            assertArrayEquals(sps, stream.streamSettings.sps)
            assertArrayEquals(pps, stream.streamSettings.pps)

            val frame = async { withTimeout(10_000) { stream.frameFlow.first() } }
            while (!frame.isCompleted) { peer.sendVideo(VideoPacket.Flag.KEY_FRAME.type, 40, byteArrayOf(9, 8, 7)); kotlinx.coroutines.delay(50) }
            assertArrayEquals(byteArrayOf(9, 8, 7), frame.await().payload.intoByteArray())

            peer.sendKeyboard(true)
            withTimeout(10_000) { session.keyboardState.first { it } }
            session.send(ControlEvent.KeycodeEvent(ScrcpySession.KEYCODE_DEL))
            val sent = peer.controlEvents.poll(10, TimeUnit.SECONDS)!!
            assertEquals(ControlEvent.KeycodeEvent(67), ProtoBuf.decodeFromByteArray(ControlEvent.serializer(), sent))
            session.close()
        } finally {
            scope.cancel()
            peer.close()
        }
    }
}
