/*
 * Reacts to player events for the screen service. An error schedules a retry, switches one stream
 * over to Android's MediaPlayer when ExoPlayer reports code 3003, or gives up after repeated
 * failures on the same URL. State changes reset the failure count, post playback state and refresh
 * the screens. direct selects the standalone behaviour, in which errors are retried only while
 * playing and state 4 while playing starts polling.
 */
package app.car.ui;

import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import com.obtevan.kalaamscar.screen.ScreenService;



import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class PlayerListener implements Player.Listener {

    public final ScreenService service;

    public PlayerListener(ScreenService service) {
        this.service = service;
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        Intrinsics.checkNotNullParameter(error, "error");
        
        Log.w("ScreenService", "Playback failed: " + error.getMessage());
        this.service.log("error", "playback failed: " + error.getErrorCodeName() + " " + error.getMessage());
        
        // In direct mode the failure is only retried, 3 s later through ServiceTask 16 and only
        // while playing; the retry counting below is skipped.
        if (this.service.direct) {
            if (this.service.radioWanted) {
                this.service.mainHandler.postDelayed(new ServiceTask(this.service, 16), 3000L);
            }

        } else {
            if (error.errorCode == 3003) {
                String localUrl = this.service.streamUrl;
                // failedMediaUrl holds a URL whose MediaPlayer setup already failed, and mediaUrl the URL
                // already handed to MediaPlayer, so each stream gets this fallback at most once;
                // otherwise the error goes to the retry count below.
                if (localUrl != null && !localUrl.equals(this.service.failedMediaUrl)) {
                    if (!Intrinsics.areEqual(this.service.mediaUrl, this.service.streamUrl)) {
                        String url = this.service.streamUrl;
                        Intrinsics.checkNotNull(url);
                        // Playback resumes at the current position clamped to 0, with the last
                        // known play state, or playing when none is known.
                        long position = this.service.getPlayer().getCurrentPosition();
                        if (position < 0) {
                            position = 0;
                        }
                        
                        Boolean playingState = this.service.playingState;
                        boolean willPlay = playingState != null ? playingState.booleanValue() : true;
                        
                        this.service.releaseMediaPlayer();
                        
                        try {
                            this.service.getPlayer().stop();
                        } catch (Exception unused) {
                        }
                        
                        this.service.mediaUrl = url;
                        this.service.log("info", "this audio plays on the unit's own player (ExoPlayer cannot open it)");
                        
                        MediaPlayer player = new MediaPlayer();
                        this.service.mediaPlayer = player;

                        try {
                            player.setAudioStreamType(3);

                            HashMap<String, String> headers = new HashMap<>();
                            // The X-Pin header is sent only when a pin is set.
                            if (this.service.getPhoneLink().getPin().length() > 0) {
                                headers.put("X-Pin", this.service.getPhoneLink().getPin());
                            }

                            player.setDataSource(this.service, Uri.parse(url), headers);
                            player.setOnPreparedListener(new PreparedSeekListener(this.service, player, position, willPlay));
                            player.setOnCompletionListener(new PlaylistCompletionListener(this.service, player));
                            player.setOnErrorListener(new StreamErrorListener(this.service, player, url));

                            // Preparation is asynchronous; the saved position and play state are
                            // passed to PreparedSeekListener for when it finishes.
                            player.prepareAsync();


                            return;
                        } catch (Exception e) {
                            this.service.log("warn", "the unit's own player failed: " + e);
                            // Remembering the URL in failedMediaUrl keeps a later 3003 error on it from
                            // trying MediaPlayer again.
                            this.service.failedMediaUrl = url;
                            this.service.releaseMediaPlayer();
                            return;
                        }
                    }
                }
            }

            String url = this.service.streamUrl;
            // streamFailures counts consecutive failures on one URL: a different URL restarts it at
            // 1, and d() sets it to 0 when state 3 is reached.
            if (url != null && url.equals(this.service.failedStreamUrl)) {
                this.service.streamFailures++;
            } else {
                this.service.streamFailures = 1;
            }

            this.service.failedStreamUrl = url;

            // Tries 1 to 3 schedule ServiceTask 17 after 3 s, and retryQueued keeps a second one
            // from being queued while it is set; from the fourth try the service shows an error
            // text instead, logged only on the fourth, so further failures add no log lines.
            if (this.service.streamFailures < 4) {
                if (!this.service.retryQueued) {
                    this.service.retryQueued = true;
                    this.service.mainHandler.postDelayed(new ServiceTask(this.service, 17), 3000L);
                }
            } else {
                if (this.service.streamFailures == 4) {
                    this.service.log("warn", "gave up on this audio after " + this.service.streamFailures + " tries: " + error.getErrorCodeName());
                }


                this.service.statusText = this.service.getString(2131230724);
                this.service.notifyScreens();
            }
        }
    }

    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {
        this.service.notifyScreens();
    }

    @Override
    public final void onPlaybackStateChanged(int state) {
            if (this.service.direct) {
                // In direct mode, only state 4 while playing starts polling.
                if (state == 4 && this.service.radioWanted) {
                    this.service.lookUpRadio();
                }


                this.service.notifyScreens();
            } else {
                if (state == 3) {
                    this.service.streamFailures = 0;
                }


                if (state == 2 || state == 3) {
                    this.service.postState(false);
                }


                // endReported lets state 4 post a final state only once, while states 2 and 3 post
                // a non-final state every time.
                if (state == 4 && !this.service.endReported) {
                    this.service.endReported = true;
                    this.service.postState(true);
                }


                this.service.notifyScreens();
            }
    }
}
