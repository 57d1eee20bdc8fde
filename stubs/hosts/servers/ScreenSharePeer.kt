// Stand-in for the glasses' screen-share server, on TCP port 7007 of this machine (the port that
// ScrcpySession dials): it sends its screen resolution, then the media packets that the caller
// gives it, and keeps the control events that it receives.
package servers

import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class ScreenSharePeer(private val width: Int, private val height: Int) : Closeable {
    private val server = ServerSocket(7007, 1, InetAddress.getByName("localhost")).apply { reuseAddress = true }
    private val connected = CountDownLatch(1)
    @Volatile private var socket: Socket? = null
    private lateinit var out: DataOutputStream
    /** The control events received, each as the bytes that followed its length. */
    val controlEvents = LinkedBlockingQueue<ByteArray>()

    init {
        thread(isDaemon = true) {
            val client = runCatching { server.accept() }.getOrNull() ?: return@thread
            socket = client
            out = DataOutputStream(client.getOutputStream())
            synchronized(this) { out.writeInt(width); out.writeInt(height); out.flush() }
            connected.countDown()
            val input = DataInputStream(client.getInputStream())
            runCatching { while (true) controlEvents.add(ByteArray(input.readInt()).also { input.readFully(it) }) }
        }
    }

    fun awaitConnected() = check(connected.await(10, TimeUnit.SECONDS)) { "nobody connected" }

    /** A video packet: [flag] as VideoPacket.Flag's byte, its presentation time, and its payload. */
    fun sendVideo(flag: Byte, pts: Long, payload: ByteArray) = synchronized(this) {
        out.writeInt(1 + 1 + 8 + payload.size); out.writeByte(1); out.writeByte(flag.toInt()); out.writeLong(pts); out.write(payload); out.flush()
    }

    fun sendKeyboard(isOn: Boolean) = synchronized(this) {
        out.writeInt(2); out.writeByte(2); out.writeByte(if (isOn) 1 else 0); out.flush()
    }

    override fun close() {
        runCatching { socket?.close() }
        server.close()
    }
}
