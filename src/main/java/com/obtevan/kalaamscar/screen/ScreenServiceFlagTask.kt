/*
 * Applies one boolean result to one of two targets, chosen by classId. With 0 the target is a
 * ScreenService and the flag is the result of an internet check. Any other classId treats the
 * target as an audio renderer event dispatcher and the flag as the skip-silence setting of the
 * player reached through its listener. Each branch acts only when the flag differs from the
 * current value, so posting the same value twice changes nothing.
 */
package com.obtevan.kalaamscar.screen

import android.os.SystemClock
import androidx.media3.exoplayer.`ExoPlayerImpl$$ExternalSyntheticLambda23`
import androidx.media3.exoplayer.audio.AudioRendererEventListener

class ScreenServiceFlagTask(
    val classId: Int,
    val target: Any,
    val flag: Boolean
) : Runnable {

    override fun run() {
        when (classId) {
            0 -> {
                // Result of an internet check; only acted on in OBD-only mode.
                val service = target as ScreenService
                // Cleared on every result, even when the service is not in OBD-only mode or the
                // result matches localOnline.
                service.onlineChecking = false
                if (service.obdOnly && flag != service.localOnline) {
                    service.localOnline = flag
                    if (flag) {
                        val photosUrl = service.getSharedPreferences("link", 0).getString("photosUrl", "") ?: ""
                        // Photos are fetched on a new thread only when a photos URL is stored and
                        // localWeb is still empty.
                        if (photosUrl.length > 0 && service.localWeb.isEmpty()) {
                            Thread(ScreenServiceLinkTask(photosUrl, service, 3)).start()
                        }
                    } else {
                        // Going offline pauses local music and moves any layout listed in
                        // NEEDS_INTERNET back to "dash".
                        if (service.localWanted) {
                            service.localMusic("pause")
                        }
                        if (ScreenService.NEEDS_INTERNET.contains(service.localLayout)) {
                            service.localLayout = "dash"
                        }
                    }
                    // The state is rebuilt after the flags change, so it reflects the new online
                    // value.
                    service.state = service.localState(SystemClock.elapsedRealtime())
                    service.notifyChanged()
                }
            }

            else -> {
                // Skip-silence setting changed on the audio renderer.
                val dispatcher = target as AudioRendererEventListener.EventDispatcher
                val player = dispatcher.listener.`this$0`
                // The event is sent only on a real change of skipSilenceEnabled.
                if (player.skipSilenceEnabled != flag) {
                    player.skipSilenceEnabled = flag
                    player.listeners.sendEvent(23, `ExoPlayerImpl$$ExternalSyntheticLambda23`(1, flag))
                }
            }
        }
    }
}
