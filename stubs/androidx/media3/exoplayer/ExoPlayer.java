/*
 * Stand-in for androidx.media3.exoplayer.ExoPlayer (not served by any registry here): called members
 * only. A plain stand-in for a media engine: the player it builds (ExoPlayerImpl) keeps the real
 * player state and calls its listeners, but decodes no audio.
 */
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.source.MediaSource;

public interface ExoPlayer extends Player {

    /** The audio session the player's output would use. */
    int getAudioSessionId();

    /** With handleAudioFocus the player asks for audio focus while it wants to play. */
    void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus);

    final class Builder {
        final Context context;
        Looper looper;
        MediaSource.Factory mediaSourceFactory;
        private boolean built;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        /** The thread the player is used on; by default the building thread's, else the main one. */
        public Builder setLooper(Looper looper) {
            this.looper = looper;
            return this;
        }

        public Builder setMediaSourceFactory(MediaSource.Factory mediaSourceFactory) {
            this.mediaSourceFactory = mediaSourceFactory;
            return this;
        }

        public ExoPlayer build() {
            if (built) {
                throw new IllegalStateException("build() already called");
            }
            built = true;
            return new ExoPlayerImpl(context, looper, mediaSourceFactory);
        }
    }
}
