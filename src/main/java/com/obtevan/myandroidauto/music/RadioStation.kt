package com.obtevan.myandroidauto.music

import com.obtevan.myandroidauto.Http
import kotlin.random.Random
import org.json.JSONObject

/**
 * Client for the radio station's now-playing API.
 */
object RadioStation {

    /** A random 16-hex client id, minted once per process. */
    @JvmField
    val cid: String = (1..16)
        .map { "0123456789abcdef"[Random.nextInt(16)] }
        .joinToString("")

    /** The station's address; the service sets it from the `radioUrl` setting. */
    @JvmField
    var base: String = "https://radio.example/station/"

    /**
     * Null when the response is not ok or carries no track.
     */
    @JvmStatic
    fun nowPlaying(): LiveTrack? {
        val t = System.currentTimeMillis()    // sampled once, used both in the URL and for the delta
        val raw = Http.getBytes(
            "${base}api/nowplaying.php" +
                "?mode=public&cid=$cid&t=$t",
        ).toString(Charsets.UTF_8)
        val js = JSONObject(raw)
        if (!js.optBoolean("ok")) return null
        val track = js.optJSONObject("track") ?: return null

        // Credit half the request's round trip, in seconds, as time that passed since the
        // server computed `offset`.
        val lagSec = (System.currentTimeMillis() - t) / 2_000.0
        val posSec = (track.optDouble("start", 0.0) + js.optDouble("offset", 0.0) + lagSec)
            .coerceAtLeast(0.0)
        val file = track.optString("file")
        return LiveTrack(
            id = track.optString("id"),
            title = track.optString("title"),
            performedBy = track.optString("performedBy"),
            fileUrl = if (file.startsWith("http")) file
                      else "$base$file",
            thumbUrl = track.optString("thumb").takeIf { it.startsWith("http") },
            durationSec = track.optInt("duration"),
            positionMs = (posSec * 1000).toLong(),
        )
    }
}
