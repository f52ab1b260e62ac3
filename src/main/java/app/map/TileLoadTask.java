/*
 * Loads one tile on a TileCache worker thread: it decodes the disk copy if there is one, otherwise
 * downloads the tile, decodes the bytes and hands them to be stored under the same file name.
 * Success puts the bitmap in the memory cache and posts an AdvanceTask with the cache's
 * invalidator to the main thread. Failure marks the key for a 30-second retry delay. Either way
 * the key leaves the pending set while the pending set's monitor is held.
 */
package app.map;

import app.car.GeocodeFetcher;
import app.worker.AdvanceTask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;

import kotlin.io.FilesKt;

public final class TileLoadTask implements Runnable {
    public final TileCache cache;
    public final String key;
    public final int tileX;
    public final int tileY;
    public final int zoomLevel;

    public TileLoadTask(TileCache cache, String key, int tileX, int tileY, int zoomLevel) {
        this.cache = cache;
        this.key = key;
        this.tileX = tileX;
        this.tileY = tileY;
        this.zoomLevel = zoomLevel;
    }

    @Override
    public final void run() {
        TileCache tileCache = this.cache;
        String key = this.key;
        Bitmap bitmap = null;
        try {
            File file = new File(tileCache.diskCacheDir, key.concat(".png"));
            // A file that exists but fails to decode yields null, so the tile is downloaded again
            // and the file rewritten.
            Bitmap cached = file.exists()
                    ? BitmapFactory.decodeFile(file.getPath(), tileCache.decodeOptions)
                    : null;
            if (cached != null) {
                bitmap = cached;
            } else {
                byte[] bytes = GeocodeFetcher.fetch(
                        tileCache.tileSource.invoke(this.zoomLevel, this.tileX, this.tileY));
                Bitmap downloaded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, tileCache.decodeOptions);
                if (downloaded != null) {
                    // A failed disk write still keeps the downloaded tile
                    bitmap = downloaded;
                    File parentFile = file.getParentFile();
                    if (parentFile != null) {
                        parentFile.mkdirs();
                    }
                    FilesKt.writeBytes(file, bytes);
                }
            }
        } catch (OutOfMemoryError e) {
            // Running out of memory empties the whole memory cache to free bitmaps for other
            // loads, and this tile counts as failed.
            bitmap = null;
            Log.w("TileCache", "Tile " + key + ": out of memory, tiles in memory dropped");
            tileCache.memoryCache.evictAll();
        } catch (Throwable th) {
            Log.w("TileCache", "Tile " + key + " failed: " + th.getMessage());
        }
        // failedUntil stores the time after which the tile may be retried: a failure at 1,000,000
        // ms is blocked until 1,030,000 ms.
        synchronized (tileCache.pending) {
            tileCache.pending.remove(key);
            if (bitmap == null) {
                tileCache.failedUntil.put(key, Long.valueOf(System.currentTimeMillis() + 30000L));
            }
        }
        if (bitmap != null) {
            // LruCache synchronizes its own methods, so this put needs no pending lock.
            tileCache.memoryCache.put(key, bitmap);
            tileCache.mainHandler.post(new AdvanceTask(10, tileCache.invalidator));
        }
    }
}
