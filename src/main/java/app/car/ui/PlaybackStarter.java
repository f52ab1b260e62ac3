/*
 * Prepared listener that starts playback as soon as the MediaPlayer reports it is ready, without
 * checking which player or service state it belongs to.
 */
package app.car.ui;

import android.media.MediaPlayer;

import com.obtevan.kalaamscar.screen.ScreenService;


public final class PlaybackStarter implements MediaPlayer.OnPreparedListener {
    public PlaybackStarter() {
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {

        mediaPlayer.start();
    }
}
