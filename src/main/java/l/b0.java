/*
 * media3's Player as the app's players implement it: I() = getAvailableCommands.
 */
package l;

import androidx.media3.common.Player;

public interface b0 extends Player {
    X_2 I();
}
