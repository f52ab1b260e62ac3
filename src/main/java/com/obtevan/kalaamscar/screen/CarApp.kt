/*
 * Installs a chained crash handler before anything else runs. At creation it decides whether the
 * device is memory-constrained and, if so, lowers StreamConfig's frame rate, entry budget and
 * bitmap format. Failures in that setup are recorded through CrashLog instead of crashing, and
 * both memory-pressure callbacks end in b_2.clearTileMemory().
 */
package com.obtevan.kalaamscar.screen

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v4.media.session.b_2
import app.car.StreamConfig
import app.car.ui.ActivityCallbacks
import app.car.ui.CrashHandler
import app.car.ui.CrashLog
import app.map.TileCache
import app.worker.AdvanceTask

class CarApp : Application() {

    private val activityCallbacks = ActivityCallbacks()

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Install the app's crash handler, handing it the previous default one.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler(this, previous))
        // Posting to the main looper runs AdvanceTask only after the current main-thread message,
        // which includes this application startup.
        Handler(Looper.getMainLooper()).post(AdvanceTask(3, this))
    }

    override fun onCreate() {
        super.onCreate()
        try {
            // Devices that are low on memory, or whose memory can't be read,
            // get a lighter render setup.
            val constrained = try {
                val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
                val mi = ActivityManager.MemoryInfo()
                am.getMemoryInfo(mi)
                // Any one test marks the device constrained: a phone with 4 GB of total RAM but a
                // memoryClass of 192 still qualifies, and so does anything under 2500 MiB in
                // total.
                am.isLowRamDevice
                    || am.memoryClass < 256
                    || mi.totalMem < 2500L * 1024 * 1024
            } catch (ignored: Exception) {
                true
            }
            b_2.lowMemoryDevice = constrained
            if (constrained) {
                val previousFps = StreamConfig.frameRate
                val budget = 110
                StreamConfig.frameRate = 30
                StreamConfig.maxEntries = budget
                StreamConfig.bitmapConfig = Bitmap.Config.RGB_565
            }
        } catch (ex: Throwable) {
            CrashLog.instance.recordCrash(this, "CarApp.onCreate", ex)
        }
        if (Build.VERSION.SDK_INT >= 35) {
            registerActivityLifecycleCallbacks(activityCallbacks)
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        val caches = TileCache.activeCaches
        b_2.clearTileMemory()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Moderate running trims are ignored while running-low, critical, UI-hidden and
        // background levels all reach b_2.clearTileMemory().
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            val caches = TileCache.activeCaches
            b_2.clearTileMemory()
        }
    }
}
