package testing

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.http.URLProtocol
import java.net.InetSocketAddress

/** An HTTP server on this machine; [handle] answers each request. */
class LocalHttp(handle: (HttpExchange) -> Unit) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex -> ex.use(handle) }
        start()
    }
    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    override fun close() = server.stop(0)
}

/** Sends [status] with a [body]. */
fun HttpExchange.reply(status: Int, body: String, type: String = "application/json") {
    responseHeaders.add("Content-Type", type)
    val bytes = body.toByteArray()
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) responseBody.write(bytes)
}

/** Sends every request of this client, whatever host it names, to [server] (a setting, as a proxy would). */
fun HttpClient.toLocal(server: LocalHttp): HttpClient = apply {
    plugin(HttpSend).intercept { request ->
        request.url.protocol = URLProtocol.HTTP
        request.url.host = "127.0.0.1"
        request.url.port = server.port
        execute(request)
    }
}
