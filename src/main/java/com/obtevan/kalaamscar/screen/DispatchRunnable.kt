package com.obtevan.kalaamscar.screen

import androidx.media3.common.util.Log
import androidx.media3.exoplayer.AudioFocusManager
import app.car.ui.CrashLog
import com.obtevan.myandroidauto.music.LiveTrack
import com.obtevan.myandroidauto.music.RadioStation
import relay.RadioResultTask

/**
 * classId picks the job. 0 sizes the OBD tile, 1 handles an audio focus change, and anything else
 * fetches the radio track. target must have the type that job casts to, or the cast throws.
 */
class DispatchRunnable(private val value: Int, private val classId: Int, private val target: Any) : Runnable {

    override fun run() {
        when (classId) {
            0 -> {
                val carActivity = target as CarActivity
                carActivity.onObdGridResized(value)
                return
            }
            1 -> {
                val manager = (target as AudioFocusManager.AudioFocusListener).`this$0`
                // These are the Android focus codes: -3 transient loss that may duck, -2 transient
                // loss, -1 permanent loss, 1 gain.
                when (value) {
                    -3, -2 -> if (value == -2 || manager.audioAttributes?.contentType == 1) {
                        // Speech content or a transient loss pauses instead of ducking.
                        manager.playerControl?.let {
                            val impl = it.`this$0`
                            impl.updatePlayWhenReady(0, 1, impl.playWhenReady)
                        }
                        manager.setAudioFocusState(3)
                    } else {
                        manager.setAudioFocusState(4)
                    }
                    -1       -> {
                        // On a permanent loss play-when-ready is updated, focus is abandoned if
                        // held, and the state is set to 1.
                        manager.playerControl?.let {
                            val impl = it.`this$0`
                            impl.updatePlayWhenReady(-1, 2, impl.playWhenReady)
                        }
                        manager.abandonAudioFocusIfHeld()
                        manager.setAudioFocusState(1)
                    }
                    1        -> {
                        manager.setAudioFocusState(2)
                        manager.playerControl?.let {
                            val impl = it.`this$0`
                            impl.updatePlayWhenReady(1, 1, impl.playWhenReady)
                        }
                    }
                    else     -> Log.w("AudioFocusManager", "Unknown focus change type: $value")
                }
                return
            }
            else -> {
                val service = target as ScreenService
                // Ask the radio itself what is playing; on failure log it and post no track.
                val live: LiveTrack? = try {
                    RadioStation.nowPlaying()
                } catch (e: Exception) {
                    CrashLog.instance.appendError(service, "WARN", "radio with no phone: $e")
                    null
                }
                // The track may be null, and it is handed to RadioResultTask through
                // service.mainHandler rather than run on this thread.
                service.mainHandler.post(RadioResultTask(value, service, live))
                return
            }
        }
    }
}
