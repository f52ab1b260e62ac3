/*
 * Routes one status string into ObdLink, choosing by kind: kind 0 appends it to the log, and any
 * other kind replaces the status with a connecting message.
 */
package obd;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class StatusForwarder extends Lambda implements Function1 {
    public final int kind;
    public final ObdLink link;

    public StatusForwarder(ObdLink link, int kind) {
        super(1);
        this.kind = kind;
        this.link = link;
    }

    @Override
    public final Object invoke(Object text) {
        switch (this.kind) {
            case 0:
                // passes a log line on
                String line = (String) text;
                Intrinsics.checkNotNullParameter(line, "it");
                this.link.addLog(line);
                return Unit.INSTANCE;
            default:
                // shows connection progress
                String progress = (String) text;
                Intrinsics.checkNotNullParameter(progress, "it");
                // Wraps the text, so "scan" becomes "connecting… (scan)"; every kind other than 0
                // lands here.
                this.link.setStatus("connecting… (" + progress + ")");
                return Unit.INSTANCE;
        }
    }
}
