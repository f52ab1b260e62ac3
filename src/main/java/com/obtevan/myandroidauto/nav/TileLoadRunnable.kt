/*
 * Loads one tile for a TileCache: the disk copy under diskDir is decoded first, and the tile is
 * downloaded only if that file is missing or fails to decode. Whatever the outcome, the key leaves
 * inFlight, and a failure also gets a 30 s entry in failedUntil. A decoded tile goes into the
 * memory LRU, and onTileLoaded is then posted to the main thread.
 */
package com.obtevan.myandroidauto.nav

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.obtevan.myandroidauto.Http
import java.io.File

class TileLoadRunnable(
    private val cache: TileCache,
    private val key: String,
    private val zoom: Int,
    private val x: Int,
    private val y: Int,
) : Runnable {
    override fun run() {
        var bitmap: Bitmap? = null
        try {
            val file = File(cache.diskDir, "$key.png")
            bitmap = if (file.exists()) BitmapFactory.decodeFile(file.path, cache.decodeOptions) else null
            if (bitmap == null) {
                val data = Http.getBytes(cache.tileUrl(zoom, x, y))
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.size, cache.decodeOptions)
                // Bytes are written to disk only after they decode, so an undecodable response is
                // never cached.
                if (bitmap != null) {
                    file.parentFile?.mkdirs()
                    file.writeBytes(data)
                }
            }
        } catch (e: OutOfMemoryError) {
            // Drop what's cached in memory instead of crashing the app.
            bitmap = null
            Log.w("TileCache", "Tile $key: out of memory, tiles in memory dropped")
            cache.memory.evictAll()
        } catch (e: Throwable) {
            Log.w("TileCache", "Tile $key failed: ${e.message}")
        }

        // failedUntil is updated under the same inFlight lock, so both maps change together.
        synchronized(cache.inFlight) {
            cache.inFlight.remove(key)
            if (bitmap == null) cache.failedUntil[key] = System.currentTimeMillis() + 30_000
        }
        if (bitmap != null) {
            cache.memory.put(key, bitmap)
            cache.main.post { cache.onTileLoaded() }
        }
    }
}
