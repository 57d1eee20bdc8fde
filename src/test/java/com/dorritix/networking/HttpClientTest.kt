/*
 * Runs a real HTTP server on a loopback port and checks the retry and error rules of jsonClient
 * and baseClient against it. The server's handler pops the next status from the statuses queue,
 * falling back to 200 when the queue is empty, and records the x-retry-count header that each
 * request carried into retryHeaders. So a test queues its failures before making a call, then
 * reads the header list afterwards. JUnit builds a new instance for each test, so each test gets
 * its own server, and that server is stopped after the test.
 */
package com.dorritix.networking

import com.sun.net.httpserver.HttpServer
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.util.Collections

/** N1: the HTTP clients' rules against a server on this machine. */
@RunWith(RobolectricTestRunner::class)
class HttpClientTest {
    /**
     * Synchronized because the handler runs on the server's threads while the test reads the list;
     * a null entry marks a request sent without the header.
     */
    private val retryHeaders = Collections.synchronizedList(mutableListOf<String?>())
    private val statuses = ArrayDeque<Int>()
    /**
     * Port 0 lets the system pick a free port, and the URL below reads the chosen port back from
     * the server's address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            retryHeaders += ex.requestHeaders.getFirst("x-retry-count")
            // With an empty queue the answer is 200, so queuing 503 and then 500 gives two
            // failures followed by a success.
            val status = synchronized(statuses) { statuses.removeFirstOrNull() ?: 200 }
            val body = """{"status":$status}""".toByteArray()
            ex.sendResponseHeaders(status, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/x"

    @After fun stop() = server.stop(0)

    @Test fun serverErrorsAreRetriedWithTheirCountInAHeader() = runBlocking {
        statuses += listOf(503, 500)
        val body = jsonClient(debug = false).get(url).bodyAsText()
        assertEquals("""{"status":200}""", body)
        // Three requests reached the server: the first without the header, and the two retries
        // counted 1 and 2.
        assertEquals(listOf(null, "1", "2"), retryHeaders)
    }

    @Test fun afterThreeRetriesTheServerErrorIsThrown() {
        // Four failures cover the first try plus three retries, so the fourth 502 is the one
        // thrown.
        statuses += listOf(502, 502, 502, 502)
        assertThrows(ServerResponseException::class.java) { runBlocking { baseClient(debug = false).get(url) } }
        assertEquals(4, retryHeaders.size)
    }

    @Test fun clientErrorsAreNotRetriedAndThrow() {
        statuses += 404
        val e = assertThrows(ClientRequestException::class.java) { runBlocking { baseClient(debug = true).get(url) } }
        assertEquals(404, e.response.status.value)
        assertEquals(1, retryHeaders.size)
    }
}
