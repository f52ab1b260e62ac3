package com.obtevan.myandroidauto;

import android.graphics.Bitmap;

/**
 * Tunable performance settings: cache capacities and bitmap config, kept in one place.
 */
public abstract class Tuning {
    /**
     * Volatile so a change on one thread is seen by others.
     */
    public static volatile int artCacheSize = 60;
    public static volatile int tileCacheSize = 200;
    public static volatile Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
}
