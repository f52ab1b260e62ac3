/*
 * App-side name (R8) for media3's ExoPlayer, the type ServiceCallbacks wraps: an ExoPlayer
 * (stubs/) that also answers the short name I(). The player (s.z_2) is one.
 */
package app.media;

import androidx.media3.exoplayer.ExoPlayer;

import l.b0;

public interface q_2 extends ExoPlayer, b0 {
}
