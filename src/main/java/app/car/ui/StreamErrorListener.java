/*
 * Error listener for a stream player. If the failing player is still the service's current one, it
 * logs a warning with the what and extra codes and remembers the stream as failedMediaUrl. It then
 * releases the player, sets the status text from a string resource and notifies the screens.
 */
package app.car.ui;

import android.media.MediaPlayer;

import com.obtevan.kalaamscar.screen.ScreenService;


import kotlin.jvm.internal.Intrinsics;

public final class StreamErrorListener implements MediaPlayer.OnErrorListener {
    public final ScreenService this$0;
    public final MediaPlayer $mp;
    public final String $stream;

    public StreamErrorListener(ScreenService screenService, MediaPlayer mediaPlayer, String stream) {
        this.this$0 = screenService;
        this.$mp = mediaPlayer;
        this.$stream = stream;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

        ScreenService screenService = this.this$0;
        Intrinsics.checkNotNullParameter(screenService, "this$0");
        MediaPlayer mp = this.$mp;
        Intrinsics.checkNotNullParameter(mp, "$mp");
        String stream = this.$stream;
        Intrinsics.checkNotNullParameter(stream, "$stream");
        // A late error from a replaced player leaves the service untouched but is still returned
        // as handled.
        boolean accept = screenService.mediaPlayer == mp;
        if (accept) {
            screenService.log("warn", "the unit's own player cannot play it either (" + what + "/" + extra + ")");
            screenService.failedMediaUrl = stream;
            screenService.releaseMediaPlayer();
            screenService.statusText = screenService.getString(2131230724);
            screenService.notifyScreens();
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call a
        // completion listener.
        return true;
    }
}
