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
fun TileCache.download(key: String, zoom: Int, x: Int, y: Int) = TileLoadTask(this, key, x, y, zoom).run()

/** The renderer's repaint callback as the Action that TileLoadTask posts after each loaded tile. */
class RepaintAction(private val repaint: () -> Unit) : app.util.Action {
    override fun invoke(): Any {
        repaint()
        return Unit
    }
}

/** The tile URL function that TileLoadTask calls as (zoom, x, y); the current function is read for every tile. */
class TileUrlSource(private val tileUrl: () -> (zoom: Int, x: Int, y: Int) -> String) : (Int, Int, Int) -> String {
    override fun invoke(zoom: Int, x: Int, y: Int): String = tileUrl()(zoom, x, y)
}

/** World pixel x of a longitude at a zoom (Web Mercator, 256-pixel tiles): b_2.worldX. */
fun worldX(lon: Double, zoom: Int): Double = android.support.v4.media.session.b_2.worldX(lon, zoom)

/** World pixel y of a latitude at a zoom, north at 0, latitude held within ±85.0511: b_2.worldY. */
fun worldY(lat: Double, zoom: Int): Double = android.support.v4.media.session.b_2.worldY(lat, zoom)
