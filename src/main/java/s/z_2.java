/*
 * media3's ExoPlayerImpl as the app builds it: the player of stubs/
 * (androidx.media3.exoplayer.ExoPlayerImpl) under the app's short names, so the same object serves
 * code that says ExoPlayer/ExoPlayerImpl/BasePlayer and code that says s.z_2 or L.e_2. Build it as
 * the service's player: new s.z_2(context).
 * U = audio session id, r1 = verifyApplicationThread; the Player short names are in L.e_2.
 */
package s;

import android.content.Context;

import androidx.media3.exoplayer.source.MediaSource;

public class z_2 extends L.e_2 {
    /** The audio session id (fixed for the player's life). */
    public final int U;

    public z_2(Context context) {
        this(context, null);
    }

    /** mediaSourceFactory: e.g. a DefaultMediaSourceFactory whose HTTP factory carries headers. */
    public z_2(Context context, MediaSource.Factory mediaSourceFactory) {
        super(context, mediaSourceFactory);
        this.U = getAudioSessionId();
    }

    public void r1() {
        verifyApplicationThread();
    }
}
