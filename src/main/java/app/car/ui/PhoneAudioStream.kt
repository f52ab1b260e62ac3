/*
 * setPlaying starts or interrupts a "phone-audio" thread running PhoneAudioStreamer and holds a
 * high-performance Wi-Fi lock while playing. streamAudio owns the HTTP connection and an
 * AudioRingBuffer shared with a "phone-audio-out" thread running DispatchTask. The reader fills
 * the buffer, trims it when it runs far ahead, and on exit marks it stopped before disconnecting.
 */
package app.car.ui

import android.content.Context
import android.net.wifi.WifiManager
import app.worker.DispatchTask
import com.obtevan.kalaamscar.screen.ScreenService
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * In the car: pulls the phone-audio stream (/phoneaudio) into a buffer
 * that a separate output thread plays.
 */
class PhoneAudioStream(
    service: ScreenService,
    val link: PhoneLinkFinder,
    @JvmField val player: ScreenTask
) : PcmPlayer() {
    var thread: Thread? = null

    val wifiLock: WifiManager.WifiLock

    init {
        val wifi = service.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "mycarconnect:phone-audio")
        wifiLock.setReferenceCounted(false)
    }

    @Throws(IOException::class)
    fun streamAudio() {
        val gateway = link.gatewayUrl ?: throw IOException("Phone not found")
        val conn = URL("$gateway/phoneaudio").openConnection() as HttpURLConnection
        conn.connectTimeout = 3000
        conn.readTimeout = 10000
        if (link.savedPin().isNotEmpty()) {
            conn.setRequestProperty("X-Pin", link.savedPin())
        }
        connection = conn

        val buffer = AudioRingBuffer()
        var output: Thread? = null
        var error: Throwable? = null
        try {
            if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode}")

            // The output thread starts only after a 200 response, so a failed request leaves
            // output null and the cleanup below passes over it.
            output = Thread(DispatchTask(this, buffer, 17), "phone-audio-out")
            output.start()

            val input = conn.inputStream
            val data = ByteArray(16 * 1024)
            // An interrupted reader stops too, even when playing was set again meanwhile.
            while (playing && !Thread.currentThread().isInterrupted) {
                val read = input.read(data)
                if (read < 0) break
                buffer.writeSamples(data, read)
                // Too much is buffered: let the buffer drop back to 192000 bytes.
                val bytes = synchronized(buffer.lock) { buffer.available }
                // The limit is 576000 bytes; available is read again under the lock because the
                // output thread may have consumed some since the check.
                if (bytes > 4 * 48_000 * 3) {
                    val current = synchronized(buffer.lock) { buffer.available }
                    buffer.skip(current - 4 * 48_000)
                }
            }
        } catch (t: Throwable) {
            error = t
        }
        connection = null
        // stopped is set and waiters are notified while holding buffer.lock, so an output thread
        // waiting on that lock wakes and can see stopped; the interrupt and a join of up to 1 s
        // follow.
        synchronized(buffer.lock) {
            buffer.stopped = true
            (buffer.lock as java.lang.Object).notifyAll()
        }
        output?.interrupt()
        try {
            output?.join(1000)
        } catch (ignored: InterruptedException) {
            // Keeps the interrupt, so the streaming loop ends.
            Thread.currentThread().interrupt()
        }
        try {
            conn.disconnect()
        } catch (ignored: Exception) { }
        val failure = error
        if (failure != null) throw failure
    }

    /** Same as setPlaying, under the name the status applier uses. */
    fun setEnabled(enabled: Boolean) = setPlaying(enabled)

    fun setPlaying(enabled: Boolean) {
        // Repeated calls with the same value do nothing; turning off interrupts the reader thread
        // and releases the lock before starting PhoneAudioStreamer(this, 1) on a new thread.
        if (enabled == playing) return
        playing = enabled
        if (enabled) {
            try {
                wifiLock.acquire()
            } catch (ignored: Exception) { }
            thread = Thread(PhoneAudioStreamer(this, 0), "phone-audio").also { it.start() }
        } else {
            thread?.interrupt()
            thread = null
            try {
                if (wifiLock.isHeld) wifiLock.release()
            } catch (ignored: Exception) { }
            Thread(PhoneAudioStreamer(this, 1)).start()
        }
    }
}
