/*
 * media3's Player.Commands as I() returns them: a = the commands (Player.Commands in stubs/).
 */
package l;

import androidx.media3.common.Player;

public final class X_2 {
    public final Player.Commands a;

    public X_2(Player.Commands commands) {
        this.a = commands;
    }
}
