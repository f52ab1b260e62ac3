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

import com.obtevan.kalaamscar.screen.ScreenService;

import app.media.z_2;
import l.U_2;
import l.Z_2;

import java.util.HashMap;

public final class PlayerListener implements Z_2 {

    public final ScreenService service;

    public PlayerListener(ScreenService service) {
        this.service = service;
    }

    @Override
    public final void F(U_2 error) {
        S0.a_2.f((Object) error, "error");
        
        Log.w("ScreenService", "Playback failed: " + error.getMessage());
        this.service.log("error", "playback failed: " + error.a() + " " + error.getMessage());
        
        // In direct mode the failure is only retried, 3 s later through ServiceTask 16 and only
        // while playing; the retry counting below is skipped.
        if (this.service.direct) {
            if (this.service.playing) {
                this.service.mainHandler.postDelayed(new ServiceTask(this.service, 16), 3000L);
            }

        } else {
            if (error.g == 3003) {
                String localUrl = this.service.streamUrl;
                // lastTag holds a URL whose MediaPlayer setup already failed, and mediaUrl the URL
                // already handed to MediaPlayer, so each stream gets this fallback at most once;
                // otherwise the error goes to the retry count below.
                if (localUrl != null && !localUrl.equals(this.service.lastTag)) {
                    if (!S0.a_2.b(this.service.mediaUrl, this.service.streamUrl)) {
                        String url = this.service.streamUrl;
                        S0.a_2.c((Object) url);
                        // Playback resumes at the current position clamped to 0, with the last
                        // known play state, or playing when none is known.
                        long position = ((z_2) this.service.getPlayer()).H0();
                        if (position < 0) {
                            position = 0;
                        }
                        
                        Boolean playingState = this.service.playingState;
                        boolean willPlay = playingState != null ? playingState.booleanValue() : true;
                        
                        this.service.releaseMediaPlayer();
                        
                        try {
                            ((z_2) this.service.getPlayer()).f();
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
                            if (this.service.getPhoneState().getPin().length() > 0) {
                                headers.put("X-Pin", this.service.getPhoneState().getPin());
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
                            // Remembering the URL in lastTag keeps a later 3003 error on it from
                            // trying MediaPlayer again.
                            this.service.lastTag = url;
                            this.service.releaseMediaPlayer();
                            return;
                        }
                    }
                }
            }

            String url = this.service.streamUrl;
            // epochCounter counts consecutive failures on one URL: a different URL restarts it at
            // 1, and d() sets it to 0 when state 3 is reached.
            if (url != null && url.equals(this.service.lastCommand)) {
                this.service.epochCounter++;
            } else {
                this.service.epochCounter = 1;
            }

            this.service.lastCommand = url;

            // Tries 1 to 3 schedule ServiceTask 17 after 3 s, and wantPlaying keeps a second one
            // from being queued while it is set; from the fourth try the service shows an error
            // text instead, logged only on the fourth, so further failures add no log lines.
            if (this.service.epochCounter < 4) {
                if (!this.service.wantPlaying) {
                    this.service.wantPlaying = true;
                    this.service.mainHandler.postDelayed(new ServiceTask(this.service, 17), 3000L);
                }
            } else {
                if (this.service.epochCounter == 4) {
                    this.service.log("warn", "gave up on this audio after " + this.service.epochCounter + " tries: " + error.a());
                }


                this.service.statusText = this.service.getString(2131230724);
                this.service.notifyScreens();
            }
        }
    }

    @Override
    public final void N(boolean isPlaying) {
        this.service.notifyScreens();
    }

    @Override
    public final void d(int state) {
            if (this.service.direct) {
                // In direct mode, only state 4 while playing starts polling.
                if (state == 4 && this.service.playing) {
                    this.service.startPolling();
                }


                this.service.notifyScreens();
            } else {
                if (state == 3) {
                    this.service.epochCounter = 0;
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
