package com.obtevan.myandroidauto.nav

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import com.obtevan.myandroidauto.Tuning
import java.io.File
import java.util.HashMap
import java.util.HashSet
import java.util.WeakHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** In-memory-LRU + disk-cached map tile fetcher.
 *
 *  Tiles fetch in the background on a small pool; [onTileLoaded] fires on the
 *  main thread when one arrives so the map can repaint. The disk cache lives
 *  under the app's cache dir. */
class TileCache(context: Context,
                val onTileLoaded: () -> Unit,
                val tileUrl: (zoom: Int, x: Int, y: Int) -> String) {

    /**
     * Without a sizeOf override, LruCache counts entries, so this limit is a number of tiles, not
     * bytes.
     */
    val memory = LruCache<String, Bitmap>(Tuning.tileCacheSize)

    init {
        // Registered under the lock on all; anything walking that map must hold the same lock.
        synchronized(all) { all[this] = Unit }
    }

    val diskDir = File(context.cacheDir, "tiles").also {
        // Night tiles on disk are not kept from an earlier launch.
        File(it, "night").deleteRecursively()
    }
    // Four loaders that end after 30 s idle, so a cache that is dropped leaves no threads behind.
    val downloads = ThreadPoolExecutor(4, 4, 30L, TimeUnit.SECONDS, LinkedBlockingQueue<Runnable>()).apply { allowCoreThreadTimeOut(true) }
    val main = Handler(Looper.getMainLooper())
    /**
     * Its lock also guards failedUntil, since the download runnable updates both together.
     */
    val inFlight = HashSet<String>()
    // Key -> time until which a failed tile is not fetched again (30 s after the failure).
    val failedUntil = HashMap<String, Long>()
    val decodeOptions = BitmapFactory.Options().apply {
        inPreferredConfig = Tuning.bitmapConfig
    }

    @Volatile var style = "day"

    companion object {
        // Weak: caches that are no longer referenced can still be collected.
        val all = WeakHashMap<TileCache, Unit>()
    }
}
