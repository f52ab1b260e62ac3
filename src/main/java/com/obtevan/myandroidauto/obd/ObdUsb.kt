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

    class Output(private val port: UsbSerialPort?) : java.io.OutputStream() {
        /** Where the bytes go when this is not a USB port's output. */
        private var sink: ((ByteArray) -> Unit)? = null

        /** Commands to a Bluetooth LE adapter, through its write characteristic. */
        constructor(link: BleLink) : this(null) {
            sink = { link.write(it) }
        }

        /** The simulated adapter's output (kind 2): nothing reads it, so writes are dropped. */
        constructor(target: Any, kind: Int) : this(null) {
            sink = {}
        }

        override fun write(b: Int) = write(byteArrayOf(b.toByte()))
        override fun write(d: ByteArray, off: Int, len: Int) {
            val bytes = d.copyOfRange(off, off + len)
            sink?.let { it(bytes); return }
            port!!.write(bytes, 1000)
        }
    }

    /**
     * Opens the attached adapter this target names (usb:VVVV:PPPP): finds its serial driver,
     * opens the first port and tries the known baud rates until the adapter answers. Returns the
     * port's input and output; close() closes the port.
     */
    @Throws(IOException::class)
    fun open(): Pair<java.io.InputStream, java.io.OutputStream> {
        val manager = context.getSystemService(Context.USB_SERVICE) as? android.hardware.usb.UsbManager
            ?: throw IOException("no USB on this device")
        val driver = android.support.v4.media.session.b_2.findSerialDrivers(manager)
            .filterIsInstance<com.hoho.android.usbserial.driver.UsbSerialDriver>()
            .firstOrNull { it.device.vendorId == vendor && it.device.productId == product }
            ?: throw IOException("USB adapter not attached")
        if (!manager.hasPermission(driver.device)) requestPermission(manager, driver.device)
        val connection = try { manager.openDevice(driver.device) } catch (e: Exception) { null }
        val candidate = driver.ports.firstOrNull() ?: throw IOException("USB adapter has no serial port")
        candidate.open(connection)
        for (baud in BAUDS) {
            try {
                candidate.setParameters(baud, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
                if (answers(candidate)) {
                    port = candidate
                    return Input(candidate) to Output(candidate)
                }
            } catch (e: IOException) {
                // try the next rate
            }
        }
        try { candidate.close() } catch (_: Exception) {}
        throw IOException("no ELM327 answer on USB at ${BAUDS.joinToString("/")} baud")
    }

    /** Asks the user once for access to the adapter; the next connection attempt uses it. */
    private fun requestPermission(manager: android.hardware.usb.UsbManager, device: android.hardware.usb.UsbDevice) {
        try {
            val intent = android.app.PendingIntent.getBroadcast(context, 0,
                android.content.Intent("com.mycarconnect.car.USB_PERMISSION").setPackage(context.packageName),
                android.app.PendingIntent.FLAG_IMMUTABLE)
            manager.requestPermission(device, intent)
        } catch (_: Exception) {}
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

        /**
         * Attached USB serial adapters as (label, "VVVV:PPPP") pairs, the label being the device's
         * maker and product name (or its driver's name); empty without USB or on any failure.
         */
        @JvmStatic fun attached(context: Context): List<Pair<String, String>> =
            android.support.v4.media.session.b_2.listUsbSerialDevices(context).mapNotNull {
                when (it) {
                    is Pair<*, *> -> (it.first as? String ?: return@mapNotNull null) to (it.second as? String ?: return@mapNotNull null)
                    is app.util.PairBase -> (it.first as? String ?: return@mapNotNull null) to (it.second as? String ?: return@mapNotNull null)
                    else -> null
                }
            }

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
