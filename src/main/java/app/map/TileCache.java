/*
 * Holds the state each TileLoadTask works against. Loaders run on the fixed pool, read and write
 * the disk directory and memory cache, and coordinate through the pending and failedUntil tables
 * before handing results to the main thread. Construction registers the cache in a weak registry
 * and clears the night tiles from disk.
 */
package app.map;

import app.car.StreamConfig;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function3;

/**
 * Two-tier tile cache: memory LruCache + on-disk tiles in cacheDir/tiles, with a pool of four
 * loader threads. The night subdirectory is wiped when a cache is created.
 */
public final class TileCache {
    /**
     * Weak keys let a cache be garbage collected even while it is registered here.
     */
    public static final WeakHashMap<TileCache, Object> activeCaches = new WeakHashMap<>();
    /** The same registry under the names the memory trimmers read. */
    public static final WeakHashMap<TileCache, Object> instances = activeCaches;
    public static final WeakHashMap<TileCache, Object> cache = activeCaches;
    /** Public OpenStreetMap tiles, the map's tile URL function until another is set. */
    @SuppressWarnings("unchecked")
    public static final Function3<Integer, Integer, Integer, String> OSM_TILES = OsmTileSource.INSTANCE;

    public final app.util.Action invalidator;
    public final Function3<Integer, Integer, Integer, String> tileSource;
    public final LruCache<String, Bitmap> memoryCache;
    /** memoryCache under the name the memory trimmers read. */
    public final LruCache<String, Bitmap> tiles;
    public final File diskCacheDir;
    public final ExecutorService executor;
    public final Handler mainHandler;
    /**
     * Keys of tiles being loaded; TileLoadTask changes this set and failedUntil only while holding
     * this set's monitor.
     */
    public final HashSet<String> pending = new HashSet<>();
    /** key -> timestamp at which a failed tile may be retried. */
    public final HashMap<String, Long> failedUntil = new HashMap<>();
    public final BitmapFactory.Options decodeOptions;
    public volatile String mode = "day";

    public TileCache(Context context, app.util.Action invalidator, Function3<Integer, Integer, Integer, String> tileSource) {
        this.invalidator = invalidator;
        this.tileSource = tileSource;
        // LruCache's default entry size is one, so StreamConfig.maxEntries caps the number of
        // tiles held, not their bytes.
        this.memoryCache = new LruCache<>(StreamConfig.maxEntries);
        this.tiles = memoryCache;
        synchronized (activeCaches) {
            activeCaches.put(this, Unit.INSTANCE);
        }
        this.diskCacheDir = new File(context.getCacheDir(), "tiles");
        // Delete the night tiles, walking the directory tree
        Iterator<File> walk = FilesKt.walkBottomUp(new File(diskCacheDir, "night")).iterator();
        boolean allDeleted = true;
        while (walk.hasNext()) {
            File file = walk.next();
            // A file counts as gone if delete succeeds or it no longer exists.
            allDeleted = (file.delete() || !file.exists()) && allDeleted;
        }
        // Four loaders that end after 30 s idle, so a cache that is dropped leaves no threads behind.
        ThreadPoolExecutor loaders = new ThreadPoolExecutor(4, 4, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue());
        loaders.allowCoreThreadTimeOut(true);
        executor = loaders;
        this.mainHandler = new Handler(Looper.getMainLooper());
        // One Options object is shared by every loader thread, for both disk and network decodes.
        this.decodeOptions = new BitmapFactory.Options();
        this.decodeOptions.inPreferredConfig = StreamConfig.bitmapConfig;
    }
}
