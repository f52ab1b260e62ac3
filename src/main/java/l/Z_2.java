/*
 * App-side name (R8) for media3's Player.Listener: F = onPlayerError, N = onIsPlayingChanged,
 * d = onPlaybackStateChanged. A Z_2 is a Player.Listener (stubs/), so it is added to the player as
 * is; the player's calls arrive at the short names.
 */
package l;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

public interface Z_2 extends Player.Listener {
    default void F(U_2 error) {
    }

    default void N(boolean isPlaying) {
    }

    default void d(int playbackState) {
    }

    @Override
    default void onPlayerError(PlaybackException error) {
        F(U_2.of(error));
    }

    @Override
    default void onIsPlayingChanged(boolean isPlaying) {
        N(isPlaying);
    }

    @Override
    default void onPlaybackStateChanged(int playbackState) {
        d(playbackState);
    }
}
