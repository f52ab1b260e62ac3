/*
 * Stand-in for androidx.media3.session.MediaSession (not served by any registry here): called
 * members only. Part of a plain stand-in for the media3 player (no audio is decoded): the session
 * only holds the player that outside controllers (car, headset) would drive; a test acts as such a
 * controller through getPlayer().
 */
package androidx.media3.session;

import android.content.Context;

import androidx.media3.common.Player;

public class MediaSession {
    private final Player player;

    MediaSession(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    /** Ends the session; the player is not released. */
    public void release() {
    }

    public static final class Builder {
        private final Player player;

        public Builder(Context context, Player player) {
            this.player = player;
        }

        public MediaSession build() {
            return new MediaSession(player);
        }
    }
}
