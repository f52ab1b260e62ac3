/*
 * Error listener that passes a failed MediaPlayer to a ScreenTask's consume method, the same path
 * as normal completion. It returns true, so MediaPlayer treats the error as handled and does not
 * also call its completion listener.
 */
package app.car.ui;

import android.media.MediaPlayer;

import com.obtevan.kalaamscar.screen.ScreenService;


public final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
    public final ScreenTask handler;

    public PlaybackErrorListener(ScreenTask screenTask) {
        this.handler = screenTask;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

        this.handler.consume(mediaPlayer);
        return true;
    }
}
