/*
 * Prepared listener for a player that ScreenService creates with a start offset and an autostart
 * flag. It acts only if the prepared player is still the service's current one, so a replaced
 * player that finishes preparing late changes nothing.
 */
package app.car.ui;

import android.media.MediaPlayer;

import com.obtevan.kalaamscar.screen.ScreenService;


import kotlin.jvm.internal.Intrinsics;

public final class PreparedSeekListener implements MediaPlayer.OnPreparedListener {
    public final ScreenService this$0;
    public final MediaPlayer $mp;
    public final long $offsetMs;
    public final boolean $autoStart;

    public PreparedSeekListener(ScreenService screenService, MediaPlayer mediaPlayer, long offsetMs, boolean autoStart) {
        this.this$0 = screenService;
        this.$mp = mediaPlayer;
        this.$offsetMs = offsetMs;
        this.$autoStart = autoStart;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        ScreenService screenService = this.this$0;
        MediaPlayer mp = this.$mp;
        long offsetMs = this.$offsetMs;
        boolean autoStart = this.$autoStart;
        Intrinsics.checkNotNullParameter(screenService, "this$0");
        Intrinsics.checkNotNullParameter(mp, "$mp");
        if (screenService.mediaPlayer == mp) {
            screenService.mediaPrepared = true;
            // Offsets of 0 or less skip the seek. A seek that throws is ignored, so volume, start
            // and notification still follow.
            if (offsetMs > 0) {
                try {
                    mp.seekTo((int) offsetMs);
                } catch (Exception unused) {
                }
            }
            // Volume is applied before the optional start, so playback begins at the service's
            // level.
            screenService.applyVolume();
            if (autoStart) {
                mp.start();
            }
            screenService.notifyScreens();
        }
    }
}
