/*
 * App-side name (R8) for media3's ExoPlayerImpl.ComponentListener (the player's side of audio
 * focus): a = the player. Hands on to the stand-in class in stubs/.
 */
package s;

import androidx.media3.exoplayer.ExoPlayerImpl;

public class w_2 extends ExoPlayerImpl.ComponentListener {
    public final z_2 a;

    public w_2(z_2 player) {
        super(player);
        this.a = player;
    }
}
