/*
 * Runs one of several small ScreenService jobs chosen by kind, either on its own thread or posted.
 * Kind 0 sends the phone a goodbye request. Kinds 1 and 2 replace the status text and redraw the
 * screens, with kind 2 resetting first. Kind 3 loads a list and hands it to the main handler, and
 * any other kind logs the text as an error.
 */
package app.car.ui;

import com.obtevan.kalaamscar.screen.ScreenService;
import com.obtevan.kalaamscar.screen.WebPhotos;

import app.util.IoUtils;
import app.worker.DispatchTask;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ServiceTextTask implements Runnable {
    public final int kind;
    public final ScreenService service;
    public final String text;

    public ServiceTextTask(ScreenService service, String text, int kind) {
        this.kind = kind;
        this.service = service;
        this.text = text;
    }

    /**
     * Same fields as the other constructor with the first two arguments swapped, so either order
     * builds the same task.
     */
    public ServiceTextTask(String text, ScreenService service, int kind) {
        this.kind = kind;
        this.text = text;
        this.service = service;
    }

    @Override
    public final void run() {
        String str = this.text;
        ScreenService screenService = this.service;
        switch (this.kind) {
            case 0: {

                Intrinsics.checkNotNullParameter(str, "$base");
                try {
                    // Sends an empty JSON POST to the base URL plus /bye through IoUtils.httpRequest with
                    // 1500, 1500 and the phone PIN. Any exception is swallowed and the task just
                    // ends.
                    IoUtils.httpRequest(str.concat("/bye"), "POST", "{}", 1500, 1500, screenService.getPhoneLink().getPin());
                    return;
                } catch (Exception ignored) {
                    return;
                }
            }
            case 1: {

                Intrinsics.checkNotNullParameter(screenService, "this$0");
                screenService.statusText = str;
                screenService.notifyScreens();
                return;
            }
            case 2: {

                Intrinsics.checkNotNullParameter(screenService, "this$0");
                screenService.reset();
                screenService.statusText = str;
                screenService.notifyScreens();
                return;
            }
            case 3: {
                // CollectionsKt.emptyList() is the fallback when fetching from the URL in text throws, so the
                // main-thread DispatchTask (kind 18) is posted in either case.
                List list = CollectionsKt.emptyList();
                try {
                    list = WebPhotos.INSTANCE.list(str, 0);
                } catch (Exception ignored) {
                }
                screenService.mainHandler.post(new DispatchTask(screenService, list, 18));
                return;
            }
            default:
                Intrinsics.checkNotNullParameter(screenService, "this$0");
                Intrinsics.checkNotNullParameter(str, "$text");
                screenService.log("info", "ERROR ".concat(str));
                return;
        }
    }
}
