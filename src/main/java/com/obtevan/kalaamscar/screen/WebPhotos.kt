package com.obtevan.kalaamscar.screen

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.obtevan.myandroidauto.Tuning
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetches images from an HTTP(S) source. The source may be:
 * • an Apache-style HTML directory listing (href links), OR
 * • a JSON array (["a.jpg", "b.png"]), or
 * • a JSON object with an array field (images / photos / files / items).
 * Returned entries may be absolute URLs or paths relative to the source URL.
 */
object WebPhotos {

    // Former default source URLs.
    val OLD_DEFAULTS = setOf(
        "https://images.example/apps/slideshow/",
        "https://images.example/apps/slideshow"
    )

    // Regular expression to extract subfolder (directory) links from an HTML directory listing
    val SUBFOLDER = Regex(
        "href\\s*=\\s*[\"']([^\"'#?]+/)(?:\\?[^\"']*)?[\"']",
        RegexOption.IGNORE_CASE
    )

    /**
     * List image URLs from [source] — returns absolute URLs or resolved relative paths.
     * If a directory listing also contains subfolder links, and [recurse] > 0,
     * those subfolders are listed recursively (up to [recurse] levels deep).
     * Results are merged with this folder's images first, then each subfolder's,
     * then that subfolder's subfolders, etc.
     */
    fun list(source: String, recurse: Int = 0): List<String> {
        val (images, subfolders) = read(source) ?: return emptyList()
        // With no recursion left, subfolder links are ignored.
        if (recurse <= 0) return images
        val fromSubs = subfolders.flatMap { list(it, recurse - 1) }
        // distinct keeps first occurrences, so this folder's images stay ahead of the subfolders'
        // duplicates.
        return (images + fromSubs).distinct()
    }

    /** Sets of image URLs together with a shuffle salt. */
    class Playlist(val salt: Long, val sets: List<List<String>>) : gallery.PhotoSet(salt, sets) {
        // Total number of images across all sets.
        val size: Int
            get() = sets.sumOf { it.size }
    }

    /**
     * Parse [body] per its MIME [contentType]. Handles JSON arrays first (either
     * the whole body or an embedded array inside an object), then falls back to
     * extracting image links/src attributes from an HTML directory listing.
     */
    fun parse(body: String, contentType: String): ArrayList<String> {
        val trimmed = body.trimStart()
        // A JSON parse error or an object without a known array field falls through to HTML
        // scanning.
        val isJson = trimmed.startsWith("[") || trimmed.startsWith("{") ||
                contentType.indexOf("json") >= 0
        // try JSON array
        if (isJson) {
            try {
                val arr: JSONArray? = when {
                    trimmed.startsWith("[") -> JSONArray(trimmed)
                    else -> JSONObject(trimmed).let {
                        it.optJSONArray("images") ?: it.optJSONArray("photos")
                            ?: it.optJSONArray("files") ?: it.optJSONArray("items")
                    }
                }
                if (arr != null) {
                    val urls = ArrayList<String>()
                    for (i in 0 until arr.length()) {
                        val item = arr.get(i)
                        // For object items the first non-empty of url, src and name is used, and
                        // items with none are skipped.
                        val name = when (item) {
                            is String -> item
                            is JSONObject -> item.optString("url")
                                .ifEmpty { item.optString("src") }
                                .ifEmpty { item.optString("name") }
                                .ifEmpty { null }
                            else -> null
                        }
                        if (name != null) urls.add(name)
                    }
                    return urls
                }
            } catch (_: Exception) { }
        }
        // HTML: first look for anchors to image files
        val anchor = Pattern.compile(
            "href\\s*=\\s*[\"']([^\"'#?]+\\.(?:jpe?g|jfif|png|webp|avif|heic|heif|gif|bmp))" +
                    "(?:\\?[^\"']*)?[\"']",
            Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
        ).matcher(body)
        // The sequence ends at the first failed find, so each match is taken once, in page order.
        val anchors = generateSequence {
            if (anchor.find()) anchor.group(1) else null
        }.filterTo(ArrayList()) { !it.startsWith("/icons/") }
        // The src scan runs only when no image anchor is found at all.
        if (anchors.isNotEmpty()) return anchors
        // fallback: image src attributes anywhere in the page
        val src = Pattern.compile(
            "src\\s*=\\s*[\"']([^\"'#?]+\\.(?:jpe?g|jfif|png|webp|avif|heic|heif|gif|bmp))" +
                    "(?:\\?[^\"']*)?[\"']",
            Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
        ).matcher(body)
        return generateSequence {
            if (src.find()) src.group(1) else null
        }.filterTo(ArrayList()) { !it.startsWith("/icons/") }
    }

    /**
     * Fetch [source] (follows redirects, custom User-Agent, explicit timeouts) and
     * return its image entries plus direct subfolder URLs, or null if the request
     * failed or returned a non-2xx code. Image entries are absolute URLs or paths
     * resolved relative to the source URL.
     */
    fun read(source: String): Pair<List<String>, List<String>>? {
        val conn = try { open(source) } catch (_: Exception) { return null }
        try {
            // disconnect in finally still runs after this early return.
            if (conn.responseCode !in 200..299) return null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            // After redirects this is the final URL, so relative entries resolve against where the
            // listing was actually served.
            val base = conn.url
            val contentType = conn.contentType ?: ""
            val entries = parse(body, contentType).mapNotNull { line ->
                try { URL(base, line.trim()).toString() } catch (_: Exception) { null }
            }.distinct()

            // Find subfolder links (directories)
            val matcher = SUBFOLDER.toPattern().matcher(body)
            val subfolders = ArrayList<String>()
            while (matcher.find()) subfolders.add(matcher.group(1)!!)
            val baseStr = base.toString()
            val subUrls = subfolders
                .mapNotNull { path -> try { URL(base, path).toString() } catch (_: Exception) { null } }
                .distinct()
                .filter { it.startsWith(baseStr) && it != baseStr }
                .toList()
            return entries to subUrls
        } catch (_: Exception) {
            return null
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Open a connection to [url] with a User-Agent, following redirects, and
     * explicit connect/read timeouts.
     */
    fun open(url: String): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 8000
        conn.readTimeout = 20000
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("User-Agent", "myCarConnect")
        return conn
    }

    /**
     * Download the image at [url] (absolute, as from [list]) and decode it sampled
     * toward [targetPx]. Returns null on any failure (bad URL, network, undecodable).
     */
    fun image(url: String, targetPx: Int): Bitmap? {
        // Throwable rather than Exception, so an OutOfMemoryError while decoding a large image
        // also yields null.
        val conn = try { open(url) } catch (_: Throwable) { return null }
        return try {
            if (conn.responseCode !in 200..299) return null
            val bytes = conn.inputStream.use { it.readBytes() }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            var sample = 1
            // Halve while the halved width still reaches targetPx, so the decode stays at least
            // targetPx wide. For example, 4000 px wide with targetPx 1000 gives sample 4, a 1000
            // px decode.
            while (bounds.outWidth / (sample * 2) >= targetPx) sample *= 2
            val opts = BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Tuning.bitmapConfig
            }
            val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            // Downscale to exactly targetPx wide, keeping the aspect ratio.
            if (decoded != null && decoded.width > targetPx && targetPx > 0) {
                // Multiply as Long so height times targetPx cannot overflow Int. For example,
                // 3000x2000 down to 1000 wide gives 666 tall, never below 1.
                val height = (decoded.height.toLong() * targetPx / decoded.width).toInt().coerceAtLeast(1)
                val scaled = Bitmap.createScaledBitmap(decoded, targetPx, height, true)
                // createScaledBitmap may hand back the same instance, and recycling it then would
                // free the result being returned.
                if (scaled != decoded) decoded.recycle()
                scaled
            } else decoded
        } catch (_: Throwable) {
            null
        } finally {
            conn.disconnect()
        }
    }
}
