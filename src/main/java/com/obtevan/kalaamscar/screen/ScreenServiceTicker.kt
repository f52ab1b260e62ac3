/*
 * Runs one of four repeating jobs on the service's main handler, chosen by classId. Each run posts
 * itself again before returning, so one post keeps it scheduled. Job 0 sends the car fix every 2 s
 * while connected. Job 1 logs memory use every minute and frees map tiles and art when heap use is
 * high. Job 2 checks the OBD link every second and switches to local mode while disconnected. Any
 * other id reports playback every 2 s.
 */
package com.obtevan.kalaamscar.screen

import android.os.Debug
import android.os.SystemClock

import androidx.media3.common.Player
import androidx.media3.extractor.text.CueDecoder

import com.obtevan.myandroidauto.ArtLoader
import com.obtevan.myandroidauto.IoLambda0

import kotlin.ResultKt
import kotlin.math.MathKt

class ScreenServiceTicker(private val service: ScreenService, private val classId: Int) : Runnable {
    override fun run() {
        when (classId) {
            0 -> {
                // A fix is built only while connected, and the send is handed to the commands
                // executor along with the service.
                val fix = if (service.connected) service.carFixJson() else null
                if (fix != null) service.commands.execute(IoLambda0(service, fix, 26))
                service.main.postDelayed(this, 2000L)
                return
            }
            1 -> {
                val rt = Runtime.getRuntime()
                // Heap and native sizes are whole megabytes, rounded down by integer division.
                val heap = (rt.totalMemory() - rt.freeMemory()) / 1048576
                val native = Debug.getNativeHeapAllocatedSize() / 1048576
                val why = service.lastProblem?.let { ", problem: $it" } ?: ""
                service.log("info", "alive, heap ${heap} MB, native ${native} MB, playing ${service.player.isPlaying}, ${MathKt.counts()}$why")
                // Compares used heap with 70 percent of the maximum heap. With a 256 MB maximum,
                // 256 * 70 = 17920, so cleanup starts once used heap reaches 180 MB.
                if (heap * 100 > rt.maxMemory() / 1048576 * 70) {
                    // used() is read before and after each trim so the log shows how much each
                    // step gave back.
                    val before = MathKt.used()
                    ResultKt.trimAll()
                    val afterMaps = MathKt.used()
                    ArtLoader.cache.evictAll()
                    val afterArt = MathKt.used()
                    service.log("warn", "memory high: heap ${before} MB; map tiles gave back ${before - afterMaps} MB, art ${afterMaps - afterArt} MB, now ${afterArt} MB; ${MathKt.counts()}")
                }
                service.main.postDelayed(this, 60_000L)
                return
            }
            2 -> {
                val carObd = service.carObd
                // Without a saved target, the first attached USB adapter becomes the target.
                var hasTarget = true
                if (CueDecoder.target(carObd.context).isEmpty()) {
                    val attached = MathKt.attached(carObd.context).firstOrNull()
                    if (attached == null) {
                        hasTarget = false
                    } else {
                        CueDecoder.setTarget(carObd.context, "usb:" + attached.second, attached.first)
                    }
                }
                // The link is started only when a target exists and the link is not already
                // running, so repeated ticks do not restart it.
                if (hasTarget && !carObd.link.running) {
                    carObd.link.start()
                }
                if (!service.connected) {
                    val now = SystemClock.elapsedRealtime()
                    // Only the first disconnected tick enters OBD-only mode: playback pauses, the
                    // local view resets to the dash layout, and onlineCheckedAt is cleared so the
                    // online check below falls due at once.
                    if (!service.obdOnly) {
                        service.obdOnly = true
                        service.localSince = SystemClock.elapsedRealtime()
                        service.player.playWhenReady = false
                        service.localLayout = "dash"
                        service.localWeb = emptyList()
                        service.localNamesAt = 0L
                        service.localOnline = false
                        service.onlineCheckedAt = 0L
                    }
                    // At most one online check runs at a time, and a new one starts no sooner than
                    // 15 s after the last one began. The flag is set before the thread starts.
                    if (!service.onlineChecking && now - service.onlineCheckedAt >= 15000L) {
                        service.onlineCheckedAt = now
                        service.onlineChecking = true
                        Thread(ScreenServiceLambda25(service, 2)).start()
                    }
                    // While disconnected, the local state is recomputed and listeners are notified
                    // on every tick.
                    service.state = service.localState(now)
                    service.notifyChanged()
                }
                service.main.postDelayed(this, 1000L)
                return
            }
            else -> {
                if (service.connected && !service.outputPhone) {
                    // A report is sent only when a stream is set, the player is neither ended nor
                    // idle, and commandGen is even.
                    if (service.currentStream != null && service.player.playbackState != Player.STATE_ENDED && service.player.playbackState != Player.STATE_IDLE && service.commandGen.get() % 2 == 0) service.report(false)
                }
                service.main.postDelayed(this, 2000L)
                return
            }
        }
    }
}
