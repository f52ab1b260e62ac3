/*
 * Completion listener that hands the finished MediaPlayer to a ScreenTask's consume method. Failed
 * players reach the same method through PlaybackErrorListener.
 */
package app.car.ui;

import android.media.MediaPlayer;

import com.obtevan.kalaamscar.screen.ScreenService;


public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final ScreenTask handler;

    public PlaybackCompletionListener(ScreenTask screenTask) {
        this.handler = screenTask;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {

        this.handler.consume(mediaPlayer);
    }
}
