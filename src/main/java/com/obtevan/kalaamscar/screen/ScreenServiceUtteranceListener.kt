/*
 * Moves text-to-speech progress onto the service's main thread, where finishSpeaking ends the
 * spoken turn; a normal finish is ignored while speakHoldUntil lies ahead, but an error always
 * finishes.
 */
package com.obtevan.kalaamscar.screen

import android.os.SystemClock
import android.speech.tts.UtteranceProgressListener

internal class ScreenServiceUtteranceListener(
    private val service: ScreenService,
) : UtteranceProgressListener() {

        override fun onStart(utteranceId: String?) {}

        override fun onDone(utteranceId: String?) {
            service.main.post {
                if (SystemClock.elapsedRealtime() >= service.speakHoldUntil) {
                    service.finishSpeaking()
                }
            }
        }

        override fun onError(utteranceId: String?) {
            service.main.post { service.finishSpeaking() }
        }
    }
