/*
 * App-side name (R8) for media3's AudioFocusManager.AudioFocusListener: b = its manager (s.c_2).
 * Hands on to the stand-in class in stubs/.
 */
package s;

import android.os.Handler;

import androidx.media3.exoplayer.AudioFocusManager;

public class b_2 extends AudioFocusManager.AudioFocusListener {
    public final c_2 b;

    public b_2(c_2 manager, Handler handler) {
        super(manager, handler);
        this.b = manager;
    }
}
