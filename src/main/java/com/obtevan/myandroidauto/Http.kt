package com.obtevan.myandroidauto

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Small GET helper plus a pacer/cache layer for the public geocoders, so we respect
 * their rate limits:
 *  - spaces our own requests per host
 *  - caches responses in memory for a while
 *  - there is deliberately NO retry / fan-out: one request per call, failures
 *    propagate to the caller.
 */
internal object Http {

    // Minimum spacing between our own requests per host; callers sleep until it has passed.
    private val spacingMs = linkedMapOf(
        "nominatim.openstreetmap.org" to 1100L,
        "photon.komoot.io" to 500L,
    )
    private val lastAsked = HashMap<String, Long>()
    /**
     * Access-order map, so cache hits count as recent use. Past 200 entries the least recently
     * used one is dropped. Expired entries stay until they are evicted or overwritten.
     */
    private val searchCache = object : LinkedHashMap<String, Pair<Long, ByteArray>>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Pair<Long, ByteArray>>?) =
            size > 200
    }
    private const val CACHE_TTL = 30 * 60 * 1000L  // 30 min

    private fun fetchBytes(url: String): ByteArray {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 10_000
        c.readTimeout = 15_000
        c.setRequestProperty("User-Agent", "myCarConnect/1.0 (personal car app; +https://carapp.example)")
        try {
            val code = c.responseCode
            if (code !in 200..299) throw IOException("HTTP $code for $url")
            return c.inputStream.use { it.readBytes() }
        } finally {
            c.disconnect()
        }
    }

    fun getBytes(url: String): ByteArray {
        val host = spacingMs.keys.firstOrNull { url.startsWith("https://$it/") }
            ?: return fetchBytes(url)           // not a paced host: plain fetch

        // Cache hits short-circuit BEFORE any pacing.
        synchronized(searchCache) {
            searchCache[url]?.let { (t, bytes) ->
                if (System.currentTimeMillis() - t < CACHE_TTL) return bytes
            }
        }

        // Wait out our own spacing for this host.
        spacingMs[host]?.let { spacing ->
            synchronized(lastAsked) {
                val earliest = (lastAsked[host] ?: 0L) + spacing
                val wait = earliest - System.currentTimeMillis()
                // The sleep holds the single lastAsked lock, so callers for every paced host queue
                // behind it.
                if (wait > 0) Thread.sleep(wait)
                // The time is stamped before the fetch, so spacing runs from request start to
                // request start.
                lastAsked[host] = System.currentTimeMillis()
            }
        }

        val bytes = fetchBytes(url)          // failures propagate to caller
        // Only reached on success, so errors and non-2xx responses are never cached.
        synchronized(searchCache) { searchCache[url] = System.currentTimeMillis() to bytes }
        return bytes
    }
}
