package com.obtevan.myandroidauto.nav

import android.graphics.Bitmap
import android.util.LruCache
import app.map.TileLoadTask
import java.util.HashSet
import java.util.concurrent.ExecutorService

/**
 * The map's tile cache: app.map.TileCache (memory LRU sized by StreamConfig, disk copies, the
 * registry that low-memory trimming empties) under the name the nav views use. The properties
 * below give its members the names TileMapView reads.
 */
typealias TileCache = app.map.TileCache

/** Folder of the tile keys ("day"); part of every key, style/zoom/x/y. */
val TileCache.style: String get() = mode

/** Tiles in memory by key. */
val TileCache.memory: LruCache<String, Bitmap> get() = memoryCache

/** Keys being loaded; its lock also guards failedUntil. */
val TileCache.inFlight: HashSet<String> get() = pending

/** The four loader threads. */
val TileCache.downloads: ExecutorService get() = executor

/** Loads one tile (disk copy, else the tile URL) into memory; runs on the calling thread. */
fun TileCache.download(key: String, zoom: Int, x: Int, y: Int) = TileLoadTask(this, key, zoom, x, y).run()

/** The renderer's repaint callback as the Action that TileLoadTask posts after each loaded tile. */
class RepaintAction(private val repaint: () -> Unit) : app.util.Action {
    override fun invoke(): Any {
        repaint()
        return Unit
    }
}

/** The tile URL function as the R0.d_2 that TileLoadTask calls; the current function is read for every tile. */
class TileUrlSource(private val tileUrl: () -> (zoom: Int, x: Int, y: Int) -> String) : R0.d_2 {
    override fun d(zoom: Int, x: Int, y: Int): String = tileUrl()(zoom, x, y)
}

/** World pixel x of a longitude at a zoom: Web Mercator with 256-pixel tiles, 256 * 2^zoom per turn. */
fun worldX(lon: Double, zoom: Int): Double = Math.pow(2.0, zoom.toDouble()) * 256 * ((lon + 180.0) / 360.0)

/** World pixel y of a latitude at a zoom, north at 0; latitude is held within ±85.0511, where the world is square. */
fun worldY(lat: Double, zoom: Int): Double {
    val r = Math.toRadians(lat.coerceIn(-85.0511, 85.0511))
    return Math.pow(2.0, zoom.toDouble()) * 256 * ((1 - Math.log(1 / Math.cos(r) + Math.tan(r)) / Math.PI) / 2)
}
