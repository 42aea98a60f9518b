/*
 * Tests httpGetText against a JDK HttpServer bound to a free loopback port. The /feed handler
 * answers 304 when If-None-Match equals "v1"; otherwise it sends the body "hello" with that ETag.
 * Every other path gets a 404. The one test covers a fresh fetch, a conditional fetch, a missing
 * path and a port with no listener.
 */
package com.lorlanix.platform

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class HttpGetTextTest {
    private lateinit var server: HttpServer
    /**
     * The port is read from the bound address, because binding to port 0 lets the OS choose it.
     */
    private val base get() = "http://127.0.0.1:${server.address.port}"

    @BeforeAll
    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/feed") { ex ->
            if (ex.requestHeaders.getFirst("If-None-Match") == "\"v1\"") {
                // A length of -1 sends the response with no body.
                ex.sendResponseHeaders(304, -1)
            } else {
                val body = "hello".toByteArray()
                ex.responseHeaders.add("ETag", "\"v1\"")
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            ex.close()
        }
        server.createContext("/") { ex -> ex.sendResponseHeaders(404, -1); ex.close() }
        server.start()
    }

    @AfterAll
    fun stop() = server.stop(0)

    @Test
    fun `answers body and etag, 304 keeps the caller's etag, errors give the status`() = runBlocking {
        assertEquals(HttpTextResult(200, "hello", "\"v1\""), httpGetText("$base/feed", null, emptyMap()))
        // The 304 response carries no ETag header, so the "v1" in the result is the one the caller
        // passed in, and the body is null.
        assertEquals(HttpTextResult(304, null, "\"v1\""), httpGetText("$base/feed", "\"v1\"", emptyMap()))
        // A 404 gives neither a body nor an ETag.
        assertEquals(HttpTextResult(404, null, null), httpGetText("$base/missing", null, emptyMap()))
        // Binding a socket and closing it right away yields a port with nothing listening, so the
        // connection fails. The failure gives status 0 and a null body rather than an exception.
        val closedPort = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        val unreachable = httpGetText("http://127.0.0.1:$closedPort/", null, emptyMap())
        assertEquals(0, unreachable.status)
        assertNull(unreachable.body)
    }
}
