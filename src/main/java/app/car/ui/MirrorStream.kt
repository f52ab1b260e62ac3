/*
 * Pulls a screen-mirror stream from the phone over HTTP and feeds it to a VideoDecoder drawing
 * onto a Surface. updateSurface owns the session: it stops any running one and, given a valid
 * surface, starts a "mirror" thread running MirrorTask(this, 0) and holds a high-performance Wi-Fi
 * lock, both of which stop undoes. streamMirror reads framed data, rebuilding the decoder on each
 * config frame and queueing pictures into it; the volatile running, surface and connection fields
 * carry state between threads.
 */
package app.car.ui

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Surface
import android.view.WindowManager
import com.obtevan.kalaamscar.screen.CarActivity
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer

class MirrorStream(
    activity: CarActivity,
    val link: PhoneLinkFinder,
    val audio: CarActionTask,
    sink: ActionTask
) : MirrorController(sink) {
    var thread: Thread? = null
    @Volatile var surface: Surface? = null
    val wifiLock: WifiManager.WifiLock

    val width: Int
    val height: Int

    init {
        val metrics = DisplayMetrics()
        val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getRealMetrics(metrics)
        // Width always takes the longer side, so a 1080x2400 portrait display requests
        // w=2400&h=1080.
        width = maxOf(metrics.widthPixels, metrics.heightPixels)
        height = minOf(metrics.widthPixels, metrics.heightPixels)
        val manager = activity.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "mycarconnect:mirror")
        // With reference counting off, the single release in stop undoes however many acquires
        // came before it.
        wifiLock.setReferenceCounted(false)
    }

    fun stop() {
        // Repeated calls do nothing once running is false; the join waits at most 1.5 s for the
        // old thread, and surface is cleared only after that.
        if (!running) return
        running = false
        enabled = false
        val old = thread
        thread = null
        old?.interrupt()
        try {
            if (wifiLock.isHeld) wifiLock.release()
        } catch (ignored: Exception) { }
        Thread(MirrorTask(this, 1)).start()
        try {
            old?.join(1500)
        } catch (ignored: InterruptedException) { }
        surface = null
    }

    fun updateSurface(enabled: Boolean, surface: Surface?) {
        val ready = enabled && surface != null && surface.isValid
        // If the same valid surface is already streaming, nothing changes; any other call restarts
        // the session, or just stops it when the surface is disabled or invalid.
        if (ready && running && surface === this.surface) return
        stop()
        if (!ready) return
        this.surface = surface
        running = true
        this.enabled = true
        try {
            wifiLock.acquire()
        } catch (ignored: Exception) { }
        thread = Thread(MirrorTask(this, 0), "mirror").also { it.start() }
    }

    @Throws(IOException::class)
    fun streamMirror() {
        val gateway = link.gatewayUrl ?: throw IOException("Phone not found")
        val conn = URL("$gateway/mirror?w=$width&h=$height")
            .openConnection() as HttpURLConnection
        conn.connectTimeout = 3000
        conn.readTimeout = 8000
        if (link.savedPin().isNotEmpty()) {
            conn.setRequestProperty("X-Pin", link.savedPin())
        }
        connection = conn

        var decoder: VideoDecoder? = null
        var error: Throwable? = null
        try {
            val code = conn.responseCode
            if (code == 404) throw IOException("The phone is not sharing its screen")
            if (code != 200) throw IOException("HTTP $code")
            val raw = conn.inputStream
            val input = if (raw is BufferedInputStream) {
                DataInputStream(raw)
            } else {
                DataInputStream(BufferedInputStream(raw, 64 * 1024))
            }
            var buffer = ByteArray(256 * 1024)
            while (running) {
                // Each frame is a 13-byte header (1-byte type, 4-byte size, 8-byte presentation
                // time in microseconds) followed by size payload bytes; DataInputStream throws
                // EOFException if the stream ends mid-frame.
                val type = input.readUnsignedByte()
                val size = input.readInt()
                val ptsUs = input.readLong()
                if (size < 0 || size > 4 * 1024 * 1024) {
                    throw IOException("Bad picture from the phone ($size bytes)")
                }
                // The buffer only grows, from 256 KiB up to the 4 MiB cap, and is reused for every
                // frame.
                if (buffer.size < size) buffer = ByteArray(size)
                input.readFully(buffer, 0, size)
                when (type) {
                    1 -> {
                        decoder?.release()
                        decoder = null
                        val buf = ByteBuffer.wrap(buffer, 0, size)
                        val width = buf.int
                        val height = buf.int
                        val codecId = buf.int
                        val codecSize = buf.int
                        // A config frame starts with four big-endian ints (width, height, codecId,
                        // codecSize), so the codec configuration bytes begin at offset 16.
                        val config = buffer.copyOfRange(16, size)
                        handler.post(VideoConfigTask(this, width, height, codecId, codecSize))
                        // With no surface left, the loop ends here and the decoder stays null.
                        val target = surface ?: break
                        decoder = VideoDecoder(this, width, height, config, target)
                    }
                    2, 3 -> {
                        val dec = decoder ?: continue
                        val key = type == 2
                        // Type 2 is a key picture; while dec.started is true, other pictures are
                        // dropped until a key picture is queued.
                        if (dec.started && !key) continue
                        val codec = dec.codec
                        val index = codec.dequeueInputBuffer(30_000)
                        if (index < 0) {
                            // No input slot free: skip pictures until the next key picture.
                            dec.started = true
                            continue
                        }
                        val slot = codec.getInputBuffer(index) ?: continue
                        slot.clear()
                        slot.put(buffer, 0, size)
                        codec.queueInputBuffer(index, 0, size, ptsUs, 0)
                        dec.started = false
                    }
                }
            }
        } catch (t: Throwable) {
            // The error is held until connection is cleared, the decoder released and the
            // connection disconnected, then rethrown, so cleanup runs on both normal exit and
            // failure.
            error = t
        }
        connection = null
        decoder?.release()
        try {
            conn.disconnect()
        } catch (ignored: Exception) { }
        val failure = error
        if (failure != null) throw failure
    }
}
