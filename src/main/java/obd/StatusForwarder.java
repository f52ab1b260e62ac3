/*
 * Routes one status string into Prefs, choosing by kind: kind 0 appends it to the log, and any
 * other kind replaces the status with a connecting message.
 */
package obd;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class StatusForwarder extends Lambda implements Function1 {
    public final int kind;
    public final Prefs prefs;

    public StatusForwarder(Prefs prefs, int kind) {
        super(1);
        this.kind = kind;
        this.prefs = prefs;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                // passes a log line on
                String str = (String) obj;
                Intrinsics.checkNotNullParameter(str, "it");
                this.prefs.addLog(str);
                return Unit.INSTANCE;
            default:
                // shows connection progress
                String str2 = (String) obj;
                Intrinsics.checkNotNullParameter(str2, "it");
                // Wraps the text, so "scan" becomes "connecting… (scan)"; every kind other than 0
                // lands here.
                this.prefs.setStatus("connecting… (" + str2 + ")");
                return Unit.INSTANCE;
        }
    }
}
