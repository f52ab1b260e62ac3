/*
 * App-side name (R8) for media3's ExoPlayerImpl as PlayerListener and ServiceTicker see it:
 * H0 = getCurrentPosition, f = stop, i = getPlaybackState, q = setPlayWhenReady. The player
 * (s.z_2) is one; see L.e_2 for the calls.
 */
package app.media;

public interface z_2 {
    long H0();

    void f();

    int i();

    void q(boolean playWhenReady);
}
