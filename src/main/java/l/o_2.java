/*
 * A builder of media3 command sets: b = addAll(commands), a = add(command),
 * c() = build. Hands on to Player.Commands.Builder (stubs/).
 */
package l;

import androidx.media3.common.Player;

public final class o_2 {
    private final Player.Commands.Builder builder = new Player.Commands.Builder();

    public o_2() {
    }

    public o_2 b(Player.Commands commands) {
        builder.addAll(commands);
        return this;
    }

    public o_2 a(int command) {
        builder.add(command);
        return this;
    }

    public Player.Commands c() {
        return builder.build();
    }
}
