/*
 * App-side name (R8) for media3's AudioFocusManager: c = the player control (s.w_2), d = the audio
 * attributes (l.f_2, null while focus is not handled), c(state) = setAudioFocusState,
 * a() = abandonAudioFocusIfHeld. Hands on to the stand-in class in stubs/.
 */
package s;

import android.content.Context;
import android.os.Handler;

import androidx.media3.common.AudioAttributes;
import androidx.media3.exoplayer.AudioFocusManager;

import l.f_2;

public class c_2 extends AudioFocusManager {
    public w_2 c;
    public f_2 d;

    public c_2(Context context, Handler handler, w_2 playerControl) {
        super(context, handler, playerControl);
        this.c = playerControl;
    }

    public void c(int audioFocusState) {
        setAudioFocusState(audioFocusState);
    }

    public void a() {
        abandonAudioFocusIfHeld();
    }

    @Override
    public void setAudioAttributes(AudioAttributes audioAttributes) {
        super.setAudioAttributes(audioAttributes);
        this.d = f_2.of(this.audioAttributes);
    }

    @Override
    protected AudioFocusListener createFocusListener(Handler handler) {
        return new b_2(this, handler);
    }

    @Override
    public void release() {
        this.c = null;
        super.release();
    }
}
