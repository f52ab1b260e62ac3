package app.car.ui

import android.content.Context
import android.media.MediaPlayer
import app.car.Presets
import com.obtevan.kalaamscar.screen.ScreenService
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

/**
 * Function bodies used by [ScreenService], selected by [role].
 * As a no-argument function:
 *  - 0 downloads the update APK from the phone into the cache dir,
 *  - 1 creates the [ObdController],
 *  - 2 returns the service's current state,
 *  - 3 creates the [PhoneLinkFinder],
 *  - 7 returns the page bytes,
 *  - 8 builds the OBD panel JSON for the web page,
 *  - else reads the bundled web/index.html.
 * As a one-argument function:
 *  - 4 posts the text to the main handler,
 *  - 5 logs it as a warning,
 *  - else releases a finished MediaPlayer.
 */
class ScreenTask private constructor(private val role: Int, @JvmField val service: ScreenService, arity: Int) :
    Lambda<Any?>(arity), () -> Any?, (Any?) -> Any?, ResultTask {

    constructor(service: ScreenService, role: Int) : this(role, service, 0)

    constructor(service: ScreenService, role: Int, unary: Boolean) : this(role, service, 1)

    /** Runs the one-argument function with a log line (role 5 logs it as a warning). */
    fun log(text: String) {
        invoke(text)
    }

    override fun invoke(): Any? = when (role) {
        0 -> (service.phoneLink().baseUrl ?: throw IOException("Phone not connected"))
            .let { base ->
                // Download the update APK into the cache dir.
                val apk = File(File(service.cacheDir, "updates").apply { mkdirs() }, "update.apk")
                val conn = (URL("$base/update/apk?flavor=play").openConnection() as HttpURLConnection).apply {
                    if (service.phoneLink().pin().isNotEmpty()) setRequestProperty("X-Pin", service.phoneLink().pin())
                    connectTimeout = 10_000; readTimeout = 60_000
                }
                try {
                    if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
                    conn.getInputStream().use { input -> FileOutputStream(apk).use { input.copyTo(it) } }
                } finally { conn.disconnect() }
                apk
            }
        1 -> ObdController(service.applicationContext)
        2 -> service.currentState
        3 -> PhoneLinkFinder(service)
        7 -> service.pageBytes
        8 -> {
            // Build the OBD panel JSON the web page expects.
            val nav = service.navState
            val obd = nav?.optJSONObject("obd")
            val demo = false
            val prefs = service.getSharedPreferences("link", Context.MODE_PRIVATE)
            val (status, statusColour) = when {
                obd == null || !obd.optBoolean("adapter") -> "No adapter chosen" to "#9E9E9E"
                obd.optString("status").startsWith("connected, waiting") ->
                    "Waiting for the car (ignition on?)" to "#FFB74D"
                obd.optString("status") == "connected" -> {
                    val lbl = obd.optString("label")
                    "● " + lbl.ifEmpty { "Adapter" } to "#00E5A0"
                }
                obd.optString("status").startsWith("not connected") -> "Not connected" to "#FF5252"
                obd.optString("status").isEmpty() -> "Not connected" to "#9E9E9E"
                else -> obd.optString("status") to "#FFB74D"
            }
            val plot = org.json.JSONArray()
            val tiles = obd?.optJSONArray("tiles")
            for (i in 0 until (tiles?.length() ?: 0)) {
                val tile = tiles!!.getJSONObject(i)
                val has = tile.has("value")
                val shown = if (!has) "--" else java.lang.String.format(java.util.Locale.US, "%." + tile.optInt("decimals") + "f", tile.optDouble("value"))
                // Missing value → dim grey.
                val colour = if (!has) 0xFF6B7280.toInt() else tile.optInt("colour", 0xFFFFFFFF.toInt())
                val pid = tile.optString("id")
                plot.put(JSONObject().put("name", tile.optString("name").uppercase(java.util.Locale.ROOT))
                    .put("unit", tile.optString("unit"))
                    .put("value", shown)
                    .put("colour", String.format("#%06X", colour and 0xFFFFFF))
                    .put("stale", !has)
                    .put("dial", pid in Presets.dialPids)
                    .put("rpm", pid == "RPMA")
                    .put("style", tile.optString("style"))
                    .put("limit", tile.optInt("limit", 0))
                    .put("breached", if (tile.has("breached")) tile.optBoolean("breached") else JSONObject.NULL)
                    .put("alert", when (pid) {
                        "0D", "SPDA" -> "speed"
                        "KMPL", "KMPL5", "AVGKMPL" -> "mileage"
                        else -> JSONObject.NULL
                    }))
            }
            JSONObject().put("status", status).put("statusColour", statusColour)
                .put("hud", prefs.getBoolean("obdHud", false))
                .put("demo", demo).put("tiles", plot).toString()
        }
        else -> service.assets.open("web/index.html").use { it.readBytes() }
    }

    /** Hands a value to [invoke], the name the Java callers use. */
    fun consume(arg: Any?) {
        invoke(arg)
    }

    override fun invoke(arg: Any?): Any? {
        when (role) {
            4 -> service.mainHandler.post(ServiceTextTask(service, arg as String, 4))
            5 -> service.log("warn", arg as String)
            else -> { // Playback finished: release the player and clear its handle.
                val player = arg as MediaPlayer
                player.release(); if (service.alertPlayer === player) service.alertPlayer = null
                service.speaking = false; service.applyVolume()
            }
        }
        return Unit
    }
}
