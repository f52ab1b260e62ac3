/*
 * Carries one float to a controller setter or a player listener, with kind choosing the setter.
 */
package app.car.internal;

import common.Dispatchable;
import common.ListenerEvent;
import media.PlayerListener;

public final class FloatSetter implements Dispatchable, ListenerEvent {
    public final int kind;
    public final float value;

    public FloatSetter(float value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override // common.Dispatchable
    public void dispatch(Object controller) {
        // Kind 0 sets volume; every other kind sets playback speed.
        switch (this.kind) {
            case 0:
                ((Controller) controller).setVolume(this.value);
                return;
            default:
                ((Controller) controller).setSpeed(this.value);
                return;
        }
    }

    /**
     * Always reports a volume change, whatever the kind.
     */
    @Override // common.ListenerEvent
    public void invoke(Object listener) {
        ((PlayerListener) listener).onVolumeChanged(this.value);
    }
}
