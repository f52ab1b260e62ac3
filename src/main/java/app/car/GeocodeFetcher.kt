/*
 * Fetches URLs as bytes, caching responses and spacing requests for hosts listed in hostIntervals;
 * other URLs go straight to download. A listed host's URL is served from a cached entry younger
 * than 30 minutes, otherwise waits out the host's interval, downloads, and stores the bytes with
 * their time.
 */
package app.car

import app.audio.SimplePair
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap
import java.util.LinkedHashMap

/** Shared HTTP client for geocoding services.
 *  Handles rate-limiting (per-host min interval) and caching (LRU, TTL 30min)
 *  for the known hosts. */
object GeocodeFetcher {
    val responseCache = LruResponseCache(64, 0.75f, true)
    val lastRequestTimes = HashMap<String, Long>()
    val hostIntervals: LinkedHashMap<String, Long> = linkedMapOf(
        "nominatim.openstreetmap.org" to 1100L,
        "photon.komoot.io" to 500L,
    )

    @JvmStatic
    fun fetch(url: String): ByteArray {
        val host = hostIntervals.keys.firstOrNull { url.startsWith("https://$it/") }
        if (host == null) return download(url)
        synchronized(responseCache) {
            val cached = responseCache[url]
            if (cached != null && System.currentTimeMillis() - (cached.first as Long) < 30 * 60_000) return cached.second as ByteArray
        }
        val minInterval = host.let { t -> hostIntervals[t] }
        if (minInterval != null) {
            synchronized(lastRequestTimes) {
                // Example: last request at 1000 ms, interval 1100, now 1500 gives wait 600, so the
                // thread sleeps and records about 2100.
                val wait = (lastRequestTimes[host] ?: 0L) + minInterval - System.currentTimeMillis()
                if (wait > 0) Thread.sleep(wait)
                lastRequestTimes[host] = System.currentTimeMillis()
            }
        }
        val data = download(url)
        synchronized(responseCache) {
            // download throws on failure, so only successful responses are ever cached.
            responseCache[url] = SimplePair(System.currentTimeMillis(), data)
        }
        return data
    }

    fun download(url: String): ByteArray {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        conn.setRequestProperty("User-Agent", "myCarConnect/1.0 (personal car app; +https://contact.example)")
        try {
            val code = conn.responseCode
            if (code !in 200..299) throw IOException("HTTP $code for $url")
            return conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }
}
