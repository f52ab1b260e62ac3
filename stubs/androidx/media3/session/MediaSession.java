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
    /** Who sent a command to the session. */
    public static final class ControllerInfo {
        public final String packageName;

        public ControllerInfo(String packageName) {
            this.packageName = packageName;
        }
    }

    private final Context context;
    private final String id;
    private Player player;
    private boolean released;

    MediaSession(Context context, String id, Player player) {
        this.context = context;
        this.id = id;
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public void setPlayer(Player player) {
        if (player.getApplicationLooper() != this.player.getApplicationLooper()) {
            throw new IllegalArgumentException("The new player must use the same application looper");
        }
        this.player = player;
    }

    public String getId() {
        return id;
    }

    /** Ends the session; the player is not released. */
    public void release() {
        released = true;
    }

    /** Stand-in accessor. */
    public boolean isReleased() {
        return released;
    }

    public static final class Builder {
        private final Context context;
        private final Player player;
        private String id = "";

        public Builder(Context context, Player player) {
            this.context = context;
            this.player = player;
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public MediaSession build() {
            return new MediaSession(context, id, player);
        }
    }
}
