/*
 * Forwards text-to-speech completion and failure to the ScreenService by posting a ServiceTask to
 * its main handler. The service's reaction therefore runs on that handler's thread rather than on
 * whichever thread delivers the callback. Start events are ignored.
 */
package app.car.ui;

import android.speech.tts.UtteranceProgressListener;

import com.obtevan.kalaamscar.screen.ScreenService;

public final class SpeechListener extends UtteranceProgressListener {
    public final ScreenService service;

    public SpeechListener(ScreenService service) {
        this.service = service;
    }

    @Override
    public final void onError(String id) {
        ScreenService service = this.service;
        // Error and done post different task codes, 19 and 18, so the service can tell the two
        // outcomes apart.
        service.mainHandler.post(new ServiceTask(service, 19));
    }

    @Override
    public final void onStart(String id) {
    }

    @Override
    public final void onDone(String id) {
        ScreenService service = this.service;
        service.mainHandler.post(new ServiceTask(service, 18));
    }
}
