/*
 * Holds one process-wide LruCache for art, its capacity read from Tuning.artCacheSize once, when
 * this class is first initialised.
 */
package com.obtevan.myandroidauto;

import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.util.HashSet;
import java.util.concurrent.Executors;

public abstract class ArtLoader {
    public static final LruCache cache = new LruCache<>(Tuning.artCacheSize);

    static {
        new HashSet<>();
        Executors.newFixedThreadPool(2);
        new Handler(Looper.getMainLooper());
    }
}
