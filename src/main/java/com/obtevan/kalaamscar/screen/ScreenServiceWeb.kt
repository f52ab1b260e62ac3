/*
 * Serves the in-car web page and update path with helpers that read from ScreenService: page
 * bytes, OBD and phone-link objects, engine RPM, and a JSON dashboard built from the service's
 * state. updateApk fetches a package from the linked phone into the cache, and dashboard reshapes
 * the state's obd section into display-ready strings. Notes from the page are posted to the main
 * thread or logged, and spokenDone tears down a finished spoken clip.
 */
package com.obtevan.kalaamscar.screen

import android.content.Context
import android.media.MediaPlayer
import com.obtevan.myandroidauto.AnalogDial
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

internal class ScreenServiceWeb(
    private val service: ScreenService,
) {
        // Loads the web page from the app's assets.
        fun assetBytes(): ByteArray =
            service.assets.open("web/index.html").use { it.readBytes() }

        /**
         * Throws IOException when no baseUrl is known or the status is outside 200..299; each call
         * overwrites the same file, and the connection is closed on success and failure alike.
         */
        fun updateApk(): File {
            val base = service.link.baseUrl ?: throw IOException("Phone not connected")
            val dir = File(service.cacheDir, "updates").apply { mkdirs() }
            val out = File(dir, "update.apk")
            val conn = URL(base + "/update/apk?flavor=play").openConnection() as HttpURLConnection
            if (service.link.pin.isNotEmpty()) conn.setRequestProperty("X-Pin", service.link.pin)
            conn.connectTimeout = 10_000
            conn.readTimeout = 60_000
            try {
                if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
                conn.inputStream.use { input -> out.outputStream().use { input.copyTo(it) } }
            } finally {
                conn.disconnect()
            }
            return out
        }

        fun webPage(): ByteArray {
            // The page's bytes, loaded once by the service.
            return service.webPage
        }

        fun webNoteAction(text: String) {
            // Handled on the main thread.
            service.main.post { service.declare(listOf(Note("action", text))) }
        }

        fun webNoteError(problem: String) {
            service.log("warn", problem)
        }

        fun obd(): CarObd = CarObd(service.applicationContext)

        fun engineRpm() = service.engineRpm

        fun phone(): PhoneLink = PhoneLink(service)

        fun dashboard(): String {
            // What the web dashboard needs: the adapter status, and each gauge
            // tile with its value, label and colour as text.
            val state = service.state
            val obd = state?.optJSONObject("obd")
            val hud = service.getSharedPreferences("link", Context.MODE_PRIVATE)
                .getBoolean("obdHud", false)
            val statusText = obd?.optString("status").orEmpty()
            // Cases are tried in order, so a missing obd object or a false adapter wins over any
            // status text; "connected" with an empty label shows "● Adapter", and unmatched text
            // is shown as is.
            val (status, statusColour) = when {
                obd == null || !obd.optBoolean("adapter") -> "No adapter chosen" to "#9E9E9E"
                statusText.startsWith("connected, waiting") ->
                    "Waiting for the car (ignition on?)" to "#FFB74D"
                statusText == "connected" ->
                    "● " + obd.optString("label").ifEmpty { "Adapter" } to "#00E5A0"
                statusText.startsWith("not connected") -> "Not connected" to "#FF5252"
                statusText.isEmpty() -> "Not connected" to "#9E9E9E"
                else -> statusText to "#FFB74D"
            }
            val tiles = JSONArray()
            val live = obd?.optJSONArray("tiles")
            for (i in 0 until (live?.length() ?: 0)) {
                val t = live!!.getJSONObject(i)
                // A tile without a value key is stale and shows "--"; otherwise decimals builds
                // the format, e.g. decimals 1 and 12.345 give "12.3", with Locale.US keeping the
                // dot.
                val stale = !t.has("value")
                val shown = if (stale) "--" else
                    String.format(java.util.Locale.US, "%." + t.optInt("decimals") + "f",
                        t.optDouble("value"))
                val colour = if (stale) 0xFF6B7280.toInt() else t.optInt("colour", 0xFFFFFFFF.toInt())
                val pickId = t.optString("id")
                // The colour drops its alpha byte, e.g. 0xFF6B7280 becomes "#6B7280"; breached is
                // JSON null when absent.
                tiles.put(JSONObject()
                    .put("name", t.optString("name").uppercase(java.util.Locale.ROOT))
                    .put("unit", t.optString("unit"))
                    .put("value", shown)
                    .put("colour", String.format("#%06X", colour and 0xFFFFFF))
                    .put("stale", stale)
                    .put("dial", AnalogDial.isDial(pickId))
                    .put("rpm", pickId == "RPMA")
                    .put("style", t.optString("style"))
                    .put("limit", t.optInt("limit", 0))
                    .put("breached", if (t.has("breached")) t.optBoolean("breached") else JSONObject.NULL)
                    .put("alert", when (pickId) { "0D", "SPDA" -> "speed"; "KMPL", "KMPL5", "AVGKMPL" -> "mileage"; else -> JSONObject.NULL }))
            }
            return JSONObject()
                .put("status", status)
                .put("statusColour", statusColour)
                .put("hud", hud)
                .put("demo", false)
                .put("tiles", tiles)
                .toString()
        }

        // A spoken clip finished: free its player and restore the volume.
        fun spokenDone(mp: MediaPlayer) {
            mp.release()
            // spokenPlayer is cleared only while it still points at this clip, so a newer player
            // is kept; speaking and volume are reset either way.
            if (service.spokenPlayer == mp) {
                service.spokenPlayer = null
            }
            service.speaking = false
            service.applyVolume()
        }

}
