/*
 * Carries one boolean to either a controller setter or a player listener callback, with kind
 * choosing the target. Kind 1 reaches shuffle on both paths, so one instance can both set and
 * report shuffle.
 */
package app.car.internal;

import common.Dispatchable;
import common.ListenerEvent;
import media.PlayerListener;

public final class FlagSetter implements Dispatchable, ListenerEvent {
    public final int kind;
    public final boolean flag;

    public FlagSetter(int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
    }

    @Override // common.Dispatchable
    public void dispatch(Object controller) {
        // Kind 0 sets play-when-ready, kind 1 sets shuffle, and any other kind sets mute.
        switch (this.kind) {
            case 0:
                ((Controller) controller).setPlayWhenReady(this.flag);
                return;
            case 1:
                ((Controller) controller).setShuffleEnabled(this.flag);
                return;
            default:
                ((Controller) controller).setMuted(this.flag);
                return;
        }
    }

    @Override // common.ListenerEvent
    public void invoke(Object listener) {
        // Kind 3 reports a loading change. Every other kind, including 0 and 2, reports a shuffle
        // mode change.
        switch (this.kind) {
            case 3:
                ((PlayerListener) listener).onLoadingChanged(this.flag);
                return;
            default:
                ((PlayerListener) listener).onShuffleModeChanged(this.flag);
                return;
        }
    }
}
