/*
 * Stores in service.ttsReady whether the text-to-speech engine started. On success it sets UK
 * English and attaches the utterance listener; otherwise it only logs.
 */
package com.obtevan.kalaamscar.screen

import android.speech.tts.TextToSpeech

import java.util.Locale

class ScreenServiceTtsInitListener(private val service: ScreenService) : TextToSpeech.OnInitListener {

    override fun onInit(status: Int) {
        // Any status other than SUCCESS counts as not ready.
        val ready = status == TextToSpeech.SUCCESS
        service.ttsReady = ready
        if (ready) {
            service.tts?.setLanguage(Locale.UK)
            service.tts?.setOnUtteranceProgressListener(ScreenServiceUtteranceListener(service))
            return
        }
        service.log("info", "no text-to-speech engine on this unit; the phone speaks the directions for it")
    }
}
