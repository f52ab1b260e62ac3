/*
 * On completion of the service's current player, it marks completion as handled and posts state
 * with true. Replaced players are ignored, and so are further completions while completionHandled
 * stays true.
 */
package app.car.ui;

import android.media.MediaPlayer;

import com.obtevan.kalaamscar.screen.ScreenService;


public final class PlaylistCompletionListener implements MediaPlayer.OnCompletionListener {
    public final ScreenService this$0;
    public final MediaPlayer $mp;

    public PlaylistCompletionListener(ScreenService screenService, MediaPlayer mediaPlayer) {
        this.this$0 = screenService;
        this.$mp = mediaPlayer;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {

        ScreenService screenService = this.this$0;
        MediaPlayer mp = this.$mp;
        boolean playlist = screenService.mediaPlayer == mp && !screenService.completionHandled;
        if (playlist) {
            screenService.completionHandled = true;
            screenService.postState(true);
        }
    }
}
