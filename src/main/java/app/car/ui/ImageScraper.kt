/*
 * Downloads web pages, pulls image addresses out of them, follows links to pages beneath them, and
 * downloads single images as bitmaps reduced to a requested width. crawlImageUrls calls
 * fetchPageImages on each page and recurses on the links it returns, so one call can reach many
 * pages. fetchPageImages opens the page through openConnection, passes the body to
 * extractImageUrls, and resolves the results against the page address. downloadBitmap uses the
 * same connection setup and lets decodeBitmap do the two-pass decode and final scaling. Every
 * failure ends as null or an empty list, never as a thrown exception.
 */
package app.car.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.car.StreamConfig
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern

/**
 * Utilities that collect image URLs referenced by slideshow pages (JSON listings or HTML)
 * and download the images as bitmaps.
 */
object ImageScraper {
    /**
     * Downloads a bitmap, scaled down to at most [targetWidth] pixels wide when [targetWidth] is positive.
     */
    @JvmStatic
    fun downloadBitmap(url: String, targetWidth: Int): Bitmap? {
        // The outer catch covers openConnection failing; the inner one covers decoding, so that
        // disconnect still runs once a connection exists.
        return try {
            val conn = openConnection(url)
            try {
                decodeBitmap(conn, targetWidth)
            } catch (_: Throwable) {
                null
            } finally {
                conn.disconnect()
            }
        } catch (_: Throwable) {
            null
        }
    }

    private fun decodeBitmap(conn: HttpURLConnection, targetWidth: Int): Bitmap? {
        val code = conn.responseCode
        // Only 2xx statuses are decoded; redirects have already been followed by the connection.
        if (code !in 200..299) return null
        val bytes = conn.inputStream.use { it.readBytes() }

        // This first pass reads only the dimensions into outWidth. If the bytes are not an image,
        // outWidth stays negative and the loop below leaves sampleSize at 1.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)

        // Largest power-of-two sample size that keeps the decoded width at or above the target.
        var sampleSize = 1
        // Example: outWidth 3000 with target 1000 gives 1500 >= 1000, so sampleSize becomes 2; 750
        // < 1000 stops the loop, and the decode is about 1500 wide.
        while (targetWidth > 0 && (opts.outWidth / (sampleSize * 2)) >= targetWidth) {
            sampleSize *= 2
        }

        val decodeOpts = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = StreamConfig.bitmapConfig
        }
        var bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOpts) ?: return null

        // Continuing the example, the 1500-wide decode is scaled to 1000. A 2000-high source
        // decoded to 1000 high becomes 1000*1000/1500 = 666.
        if (bmp.width > targetWidth && targetWidth > 0) {
            // Multiplying as Long keeps height times target from overflowing Int before the
            // division.
            val scaledHeight = (bmp.height.toLong() * targetWidth / bmp.width).toInt().coerceAtLeast(1)
            val scaled = Bitmap.createScaledBitmap(bmp, targetWidth, scaledHeight, true)
            // createScaledBitmap can return the same instance when the size already matches, so it
            // is recycled only when a new bitmap was made.
            if (scaled !== bmp) {
                bmp.recycle()
                bmp = scaled
            }
        }

        return bmp
    }

    fun crawlImageUrls(startUrl: String, maxDepth: Int): List<String> {
        val root = fetchPageImages(startUrl) ?: return emptyList()
        val (imageUrls, pageUrls) = root
        // With maxDepth 1, the root's images are followed by those of each linked page, and each
        // linked page is crawled at depth 0.
        if (maxDepth <= 0) return imageUrls

        val nested = buildList {
            for (pageUrl in pageUrls) {
                addAll(crawlImageUrls(pageUrl, maxDepth - 1))
            }
        }
        // distinct keeps the first occurrence, so the root page's images stay ahead of nested
        // ones.
        return (imageUrls + nested).distinct()
    }

    @Throws(IOException::class)
    fun openConnection(url: String): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        // Both timeouts are in milliseconds.
        conn.connectTimeout = 8000
        conn.readTimeout = 20000
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("User-Agent", "myCarConnect")
        return conn
    }

    fun extractImageUrls(body: String, contentType: String): ArrayList<String> {
        val trimmed = body.trimStart()
        // JSON is tried when the body looks like JSON or the content type says so. A JSON array
        // that parses but holds no usable entries returns an empty list rather than falling
        // through to HTML.
        if (trimmed.startsWith("[") || trimmed.startsWith("{") || contentType.contains("json")) {
            try {
                val jsonArr = when {
                    trimmed.startsWith("[") -> JSONArray(trimmed)
                    else -> {
                        val obj = JSONObject(trimmed)
                        // The first present array among these keys wins. optJSONArray yields null
                        // for a missing key, and a null here sends the body to HTML parsing.
                        obj.optJSONArray("images")
                            ?: obj.optJSONArray("photos")
                            ?: obj.optJSONArray("files")
                            ?: obj.optJSONArray("items")
                    }
                }
                if (jsonArr != null) {
                    return ArrayList<String>().apply {
                        for (i in 0 until jsonArr.length()) {
                            val item = jsonArr.get(i)
                            val url = when (item) {
                                is String -> item
                                is JSONObject -> item.optString("url").takeIf { it.isNotEmpty() }
                                    ?: item.optString("src").takeIf { it.isNotEmpty() }
                                    ?: item.optString("name").takeIf { it.isNotEmpty() }
                                else -> null
                            }
                            if (url != null) add(url)
                        }
                    }
                }
            } catch (_: Exception) {
                // fall through to HTML parsing
            }
        }

        // Group 1 captures the path up to the image extension, stopping at quotes, '#' and '?'. A
        // query string after the extension is allowed but not captured, so a fragment there
        // prevents the match.
        val hrefPattern = Pattern.compile(
            "href\\s*=\\s*[\"']([^\"'#?]+\\.(?:jpe?g|jfif|png|webp|avif|heic|heif|gif|bmp))(?:\\?[^\"']*)?[\"']",
            Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
        )
        val hrefMatches = hrefPattern.matcher(body)
        val hrefs = buildList {
            while (hrefMatches.find()) {
                val url = hrefMatches.group(1) ?: continue
                add(url)
            }
        }.filterNotTo(ArrayList<String>()) { it.startsWith("/icons/") }
        // src attributes are searched only when no href match survives the /icons/ filter.
        if (hrefs.isNotEmpty()) return hrefs

        val srcPattern = Pattern.compile(
            "src\\s*=\\s*[\"']([^\"'#?]+\\.(?:jpe?g|jfif|png|webp|avif|heic|heif|gif|bmp))(?:\\?[^\"']*)?[\"']",
            Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
        )
        val srcMatches = srcPattern.matcher(body)
        return buildList {
            while (srcMatches.find()) {
                val url = srcMatches.group(1) ?: continue
                add(url)
            }
        }.filterNotTo(ArrayList<String>()) { it.startsWith("/icons/") }
    }

    /**
     * Returns the image URLs found on the page and the linked pages to crawl next,
     * or null when the page cannot be loaded.
     */
    fun fetchPageImages(url: String): Pair<List<String>, List<String>>? {
        val conn = try {
            openConnection(url)
        } catch (_: Exception) {
            return null
        }

        return try {
            try {
                val code = conn.responseCode
                if (code !in 200..299) return null
                // Read after responseCode, so relative addresses resolve against the address
                // reached after any followed redirect.
                val rawUrl = conn.url
                val body = conn.inputStream.use { input ->
                    BufferedReader(input.reader()).use { it.readText() }
                }
                val rawMatches = extractImageUrls(body, conn.contentType.orEmpty())
                val resolved = rawMatches.mapNotNull { raw ->
                    try {
                        URL(rawUrl, raw.trim()).toString()
                    } catch (_: Exception) {
                        null
                    }
                }.distinct()

                // Group 1 of each match of this pattern is taken as a candidate link.
                val matcher = linkPatterns.matcher(body)
                val rawLinks = ArrayList<String?>()
                while (matcher.find()) {
                    rawLinks.add(matcher.group(1))
                }
                val links = rawLinks.asSequence()
                    .mapNotNull { raw ->
                        raw?.trim()
                            ?.let { runCatching { URL(rawUrl, it).toString() }.getOrNull() }
                    }
                    .filter { it.startsWith(rawUrl.toString()) && it != rawUrl.toString() }
                    .distinct()
                    .toList()

                Pair(resolved, links)
            } finally {
                conn.disconnect()
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * This holds one address written with and without a trailing slash.
     */
    val slideshowUrls = setOf(
        "https://media.example/slideshow/",
        "https://media.example/slideshow"
    )

    /** A subfolder link in an HTML folder listing; group 1 is the link, ending in "/". */
    val linkPatterns: Pattern = Pattern.compile(
        "href\\s*=\\s*[\"']([^\"'#?]+/)(?:\\?[^\"']*)?[\"']",
        Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
    )
}
