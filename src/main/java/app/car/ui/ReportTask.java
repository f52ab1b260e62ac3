/*
 * A Runnable that posts one JSON report to /report through the service's PhoneLinkFinder, with a
 * 10000 ms read timeout. It signals commandQueue by offering Unit.
 */
package app.car.ui;

import android.util.Log;

import com.obtevan.kalaamscar.screen.ScreenService;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

/**
 * Sends one report to the phone. After a successful send with [retry] set,
 * or when a StreamException ends the link, the command queue is signalled again.
 */
public final class ReportTask implements Runnable {

    public final ScreenService service;
    public final JSONObject report;
    public final boolean retry;

    public ReportTask(ScreenService service, JSONObject report, boolean retry) {
        this.service = service;
        this.report = report;
        this.retry = retry;
    }

    @Override
    public void run() {
        ScreenService this_run3 = this.service;
        JSONObject report3 = this.report;
        boolean retry3 = this.retry;
        Unit unit3 = Unit.INSTANCE;
        Intrinsics.checkNotNullParameter(this_run3, "this$0");
        try {
            PhoneLinkFinder link3 = this_run3.getPhoneLink();
            Intrinsics.checkNotNull(report3);
            // With no phone found yet this throws IOException "Phone not found", which lands in
            // the generic catch and is only logged.
            link3.postJson("/report", (JSONObject) report3, 10000);
            if (retry3) {
                this_run3.commandQueue.offer(unit3);
            }
        } catch (StreamException unused) {
            // byePending is set before the offer, so it is already true when the queue is
            // signalled.
            this_run3.byePending = true;
            this_run3.commandQueue.offer(unit3);
        } catch (Exception e) {
            // Other failures are logged and recorded in CrashLog without signalling the queue.
            Log.w("ScreenService", "Report failed: " + e.getMessage());
            CrashLog.instance.appendError(this_run3, "WARN", "report failed: " + e);
        }
    }
}
