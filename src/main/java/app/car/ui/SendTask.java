/*
 * Background sends of a JSON object through the service's getPhoneLink().post. Kind 0 posts a
 * position to "/carfix" with a 10000 timeout; other kinds post OBD readings to "/carobd" with a
 * 3000 timeout. Failures are only logged as warnings and not retried.
 */
package app.car.ui;

import android.util.Log;

import com.obtevan.kalaamscar.screen.ScreenService;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class SendTask implements Runnable {
    public final int kind;
    public final ScreenService service;
    public final JSONObject body;

    public SendTask(ScreenService service, JSONObject body, int kind) {
        this.kind = kind;
        this.service = service;
        this.body = body;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                try {
                    this.service.getPhoneLink().post("/carfix", this.body, 10000);
                    return;
                } catch (Exception e) {
                    Log.w("ScreenService", "Position not sent: " + e.getMessage());
                    return;
                }
            default:
                ScreenService screenService = this.service;
                JSONObject jSONObject = this.body;
                Intrinsics.checkNotNullParameter(screenService, "this$0");
                Intrinsics.checkNotNullParameter(jSONObject, "$j");
                try {
                    screenService.getPhoneLink().post("/carobd", jSONObject, 3000);
                } catch (Exception e) {
                    Log.w("ScreenService", "OBD readings not sent: " + e.getMessage());
                }
                // This line runs after the post whether it succeeded or threw; the position branch
                // leaves busy as it was.
                screenService.obdSending = false;
                return;
        }
    }
}
