/*
 * Handles the text-to-speech engine's init result for a ScreenService. Status 0 is the engine's
 * success code. It sets the service's offline flag true, selects UK English and attaches a
 * SpeechListener for utterance progress. Any other status sets offline false and logs that the
 * phone speaks the directions. StatusApplier reads offline to choose local speech over the phone's
 * audio.
 */
package app.car.ui;

import android.speech.tts.TextToSpeech;

import com.obtevan.kalaamscar.screen.ScreenService;

import java.util.Locale;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final ScreenService service;

    public TtsInitListener(ScreenService screenService) {
        this.service = screenService;
    }

    @Override
    public final void onInit(int status) {

        ScreenService screenService = this.service;
        boolean ready = status == 0;
        screenService.ttsReady = ready;
        if (ready) {
            TextToSpeech textToSpeech = screenService.tts;
            if (textToSpeech != null) {
                textToSpeech.setLanguage(Locale.UK);
            }
            TextToSpeech engine = screenService.tts;
            if (engine != null) {
                engine.setOnUtteranceProgressListener(new SpeechListener(screenService));
                return;
            }
            return;
        }
        screenService.log("info", "no text-to-speech engine on this unit; the phone speaks the directions for it");
    }
}
