/*
 * Carries one int to a controller setter or a listener, with kind choosing which. The
 * four-argument constructor fixes kind 5 and keeps only the value, which invoke then records on a
 * MetricsListener.
 */
package app.car.internal;

import analytics.EventInfo;
import analytics.MetricsListener;
import common.Dispatchable;
import common.ListenerEvent;
import media.PlayerListener;
import media.PositionSnapshot;

public final class IntSetter implements Dispatchable, ListenerEvent {
    public final int kind;
    public final int value;

    public IntSetter(int value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    public IntSetter(EventInfo eventInfo, int value, PositionSnapshot oldPosition, PositionSnapshot newPosition) {
        this.kind = 5;
        this.value = value;
    }

    @Override // common.Dispatchable
    public void dispatch(Object controller) {
        // Kind 0 sets repeat mode, 1 sets device volume, 2 raises device volume by the value, and
        // any other kind lowers it by the value.
        switch (this.kind) {
            case 0:
                ((Controller) controller).setRepeatMode(this.value);
                return;
            case 1:
                ((Controller) controller).setDeviceVolume(this.value);
                return;
            case 2:
                ((Controller) controller).increaseDeviceVolume(this.value);
                return;
            default:
                ((Controller) controller).decreaseDeviceVolume(this.value);
                return;
        }
    }

    @Override // common.ListenerEvent
    public void invoke(Object listener) {
        // Kind 4 reports a repeat mode change to a player listener. Every other kind treats the
        // value as a discontinuity reason for a MetricsListener.
        switch (this.kind) {
            case 4:
                ((PlayerListener) listener).onRepeatModeChanged(this.value);
                return;
            default:
                MetricsListener metrics = (MetricsListener) listener;
                metrics.getClass();
                int reason = this.value;
                // Reason 1 sets seeking to true; nothing here sets it back to false. With reason
                // 1, seeking becomes true and discontinuityReason becomes 1. With any other
                // reason, only discontinuityReason changes.
                if (reason == 1) {
                    metrics.seeking = true;
                }
                metrics.discontinuityReason = reason;
                return;
        }
    }
}
