package com.obtevan.myandroidauto.obd

import android.content.Context
import com.hoho.android.usbserial.driver.UsbSerialPort
import java.io.Closeable
import java.io.IOException

class ObdUsb(private val context: Context, spec: String) : Closeable {
    private val vendor = spec.split(':').getOrNull(1)?.toIntOrNull(16) ?: -1
    private val product = spec.split(':').getOrNull(2)?.toIntOrNull(16) ?: -1
    var statusReply = ""
    private var port: UsbSerialPort? = null

    class Input(private val port: UsbSerialPort) : java.io.InputStream() {
        private val buf = ByteArray(1024)
        private var pos = 0; private var len = 0
        override fun available(): Int {
            if (pos < len) return len - pos
            val n = port.read(buf, 50)
            if (n < 0) throw IOException("USB cable unplugged")
            pos = 0; len = n
            return len
        }
        override fun read(): Int {
            while (available() <= 0) { }
            return buf[pos++].toInt() and 0xFF
        }
        override fun read(b: ByteArray, off: Int, count: Int): Int {
            while (available() <= 0) { }
            val n = minOf(count, len - pos)
            System.arraycopy(buf, pos, b, off, n)
            pos += n
            return n
        }
    }

    class Output(private val port: UsbSerialPort) : java.io.OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()))
        override fun write(d: ByteArray, off: Int, len: Int) {
            port.write(d.copyOfRange(off, off + len), 1000)
        }
    }

    override fun close() {
        try { port?.close() } catch (_: Exception) {}
        port = null
    }

    companion object {
        /**
         * Probes a freshly-opened candidate: drains pending input, sends a probe
         * command and waits up to 3 s for a '>' prompt or the expected banner.
         */
        private fun answers(port: UsbSerialPort): Boolean {
            val junk = ByteArray(256)
            repeat(3) { port.read(junk, 50) }
            port.write("".toByteArray(Charsets.US_ASCII), 1000)
            val seen = StringBuilder()
            val until = System.currentTimeMillis() + 3000
            while (System.currentTimeMillis() < until) {
                val n = port.read(junk, 200)
                if (n > 0) seen.append(String(junk, 0, n, Charsets.US_ASCII))
                if (seen.contains('>') || seen.contains("", true)) return true
            }
            return false
        }
        private val BAUDS = listOf(38400, 9600, 115200)

        // Thread-safe set of bridge lines, shared by all instances.
        val bridgeLinesSeen =
            java.util.Collections.synchronizedSet(HashSet<String>())
    }

    /** Asks a bridge for its status: returns the last complete line starting
     * with "#STATUS:" received within 600 ms, or null when none arrives or the
     * port fails. The raw reply is kept in [statusReply]. */
    private fun bridgeStatus(port: UsbSerialPort): String? {
        val sb = StringBuilder()
        statusReply = ""
        return try {
            port.write("#STATUS?\r".toByteArray(Charsets.US_ASCII), 1000)
            val buf = ByteArray(256)
            val until = System.currentTimeMillis() + 600
            var found: String? = null
            while (found == null && System.currentTimeMillis() < until) {
                val n = port.read(buf, 100)
                if (n > 0) sb.append(String(buf, 0, n, Charsets.US_ASCII))
                // Only lines already terminated by CR or LF are considered.
                val complete = sb.substring(0, sb.lastIndexOfAny(charArrayOf('\r', '\n')) + 1)
                val lines = complete.split('\r', '\n').map { it.trim() }
                for (line in lines) {
                    if (line.startsWith("#STATUS:")) found = line
                }
            }
            statusReply = sb.toString()
            found
        } catch (_: Exception) {
            null
        }
    }
}
