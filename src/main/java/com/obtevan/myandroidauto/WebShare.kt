package com.obtevan.myandroidauto

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * A tiny HTTP server on port 8080.
 * It serves
 *
 *  - `/`        the [page]
 *  - `/status`  the [snapshot] JSON with a server timestamp
 *  - `/events`  the same JSON as server-sent events
 */
class WebShare(
    /** The HTML page served at `/`. */
    private val page: () -> String,
    /** Current state JSON, recomputed per request on a background pool. */
    private val snapshot: () -> String,
) {

    private var server: ServerSocket? = null
    private var pool: ThreadPoolExecutor? = null
    private val streams = AtomicInteger(0)

    /** Port the server was bound to. */
    @Volatile var port: Int = 0
        private set

    /** Full state JSON with a server timestamp, exactly what /status serves. */
    fun json(): String =
        "{\"t\":" + System.currentTimeMillis() + "," + snapshot().removePrefix("{")

    @Synchronized
    fun start() {
        stop()
        val s = ServerSocket()
        s.reuseAddress = true
        s.bind(InetSocketAddress(8080))
        port = 8080
        server = s
        // Bounded pool; a connection it cannot take is closed.
        val executor = ThreadPoolExecutor(
            4, 4, 30L, TimeUnit.SECONDS,
            ArrayBlockingQueue(8),
        )
        pool = executor
        Thread({
            while (!s.isClosed) {
                val sock = try {
                    s.accept()
                } catch (_: Exception) {
                    return@Thread // socket closed by stop()
                }
                try {
                    executor.execute { handle(sock) }
                } catch (_: RejectedExecutionException) {
                    try { sock.close() } catch (_: Exception) {}
                }
            }
        }, "web-share").apply { isDaemon = true }.start()
    }

    @Synchronized
    fun stop() {
        try { server?.close() } catch (_: Exception) {}
        server = null
        // shutdownNow interrupts running workers, unblocking their Thread.sleep so
        // SSE sockets wind down immediately instead of waiting out their loop.
        pool?.shutdownNow()
        pool = null
    }

    val running: Boolean get() {
        val s = server
        return s != null && !s.isClosed
    }

    // --- request handling ------------------------------------------------------

    private fun handle(sock: Socket) {
        try {
            sock.use { s ->
                s.soTimeout = 10_000
                val input = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.US_ASCII))
                val requestLine = input.readLine() ?: return
                // drain the headers
                while (true) { if (input.readLine().isNullOrEmpty()) break }

                val out = s.getOutputStream()
                val parts = requestLine.split(" ")
                // HEAD gets the status and headers but no body.
                if (parts.size < 2 || (parts[0] != "GET" && parts[0] != "HEAD")) {
                    val body = "Method Not Allowed".toByteArray(Charsets.UTF_8)
                    reply(out, 405, "text/plain", body, headOnly = false)
                    return
                }
                val headOnly = parts[0] == "HEAD"
                when (parts[1].substringBefore("?").substringBefore("#")) {
                    "/" -> {
                        val body = page().toByteArray(Charsets.UTF_8)
                        reply(out, 200, "text/html; charset=utf-8", body, headOnly)
                    }
                    "/status", "/api/snapshot" -> {
                        val body = json().toByteArray(Charsets.UTF_8)
                        reply(out, 200, "application/json; charset=utf-8", body, headOnly)
                    }
                    // Long-lived SSE stream.
                    "/events" -> if (!headOnly) events(s, out)
                    else -> {
                        val body = "Not Found".toByteArray(Charsets.UTF_8)
                        reply(out, 404, "text/plain", body, headOnly)
                    }
                }
            }
        } catch (_: Exception) {
            // connection gone, garbled request — nothing to do
        }
    }

    fun events(s: Socket, out: OutputStream) {
        if (streams.incrementAndGet() > MAX_STREAMS) {
            streams.decrementAndGet()
            val body = "Too many viewers".toByteArray(Charsets.UTF_8)
            reply(out, 503, "text/plain", body, headOnly = false)
            return
        }
        try {
            val head = "HTTP/1.1 200 OK\r\n" +
                "Content-Type: text/event-stream\r\n" +
                "Cache-Control: no-cache\r\n" +
                "Connection: keep-alive\r\n" +
                "Access-Control-Allow-Origin: *\r\n" +
                "\r\nretry: 2000\n\n"
            out.write(head.toByteArray(Charsets.UTF_8))
            out.flush()
            var lastEmit = 0L
            var lastJson = ""
            while (!s.isClosed && running) {
                val json = snapshot()
                val now = System.currentTimeMillis()
                // Push on change, plus a heartbeat every 3s.
                if (json != lastJson || now - lastEmit > 3_000) {
                    lastJson = json
                    lastEmit = now
                    val stamped = "data: {\"t\":" + now + "," + json.removePrefix("{") + "\n\n"
                    out.write(stamped.toByteArray(Charsets.UTF_8))
                    out.flush()
                }
                try { Thread.sleep(500) } catch (_: InterruptedException) { return }
            }
        } catch (_: SocketException) {
            // viewer disconnected
        } finally {
            streams.decrementAndGet()
        }
    }

    companion object {
        private const val MAX_STREAMS = 3
        /** Network interface name prefixes treated as cellular. */
        @JvmField
        val CELLULAR = listOf("rmnet", "ccmni", "pdp", "v4-rmnet", "dummy", "tun")

        @JvmStatic
        fun reply(
            out: OutputStream,
            code: Int,
            contentType: String,
            body: ByteArray,
            headOnly: Boolean = false,
        ) {
            val status = when (code) { 200 -> "OK"; 404 -> "Not Found"; 405 -> "Method Not Allowed"; else -> "Service Unavailable" }
            val head = "HTTP/1.1 $code $status\r\n" +
                "Content-Type: $contentType\r\n" +
                "Content-Length: ${body.size}\r\n" +
                "Cache-Control: no-store\r\n" +
                "Access-Control-Allow-Origin: *\r\n" +
                "Connection: close\r\n\r\n"
            out.write(head.toByteArray(Charsets.UTF_8))
            if (!headOnly) out.write(body)
            out.flush()
        }
    }
}
