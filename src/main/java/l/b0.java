/*
 * App-side name (R8) for media3's Player: I() = getAvailableCommands under its short name.
 */
package l;

import androidx.media3.common.Player;

public interface b0 extends Player {
    X_2 I();
}
