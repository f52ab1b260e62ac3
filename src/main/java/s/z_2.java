/*
 * App-side name (R8) for media3's ExoPlayerImpl: the player the app builds. It is the stand-in
 * player of stubs/ (androidx.media3.exoplayer.ExoPlayerImpl) under the app's short names, so the
 * same object serves code that says ExoPlayer/ExoPlayerImpl/BasePlayer and code that says s.z_2
 * or L.e_2. Build it as the service's player: new s.z_2(context).
 * U = audio session id, r1 = verifyApplicationThread, o1 = updatePlayWhenReady(command, reason,
 * playWhenReady); the Player short names are in L.e_2.
 */
package s;

import android.content.Context;
import android.os.Handler;

import androidx.media3.exoplayer.AudioFocusManager;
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

    public void o1(int playerCommand, int reason, boolean playWhenReady) {
        updatePlayWhenReady(playerCommand, reason, playWhenReady);
    }

    @Override
    protected ComponentListener createComponentListener() {
        return new w_2(this);
    }

    @Override
    protected AudioFocusManager createAudioFocusManager(Context context, Handler handler, ComponentListener playerControl) {
        return new c_2(context, handler, (w_2) playerControl);
    }
}
