/*
 * Runnable that writes a last-seen time into a ScreenService and then asks it to notify its
 * screens. The time is captured when the task is created, so the value written is that one, not
 * the time at which the task runs.
 */
package app.car.ui;

import com.obtevan.kalaamscar.screen.ScreenService;


import kotlin.jvm.internal.Intrinsics;

public final class ServiceTimeUpdater implements Runnable {
    public final long $lastSeen;
    public final ScreenService $service;

    public ServiceTimeUpdater(ScreenService screenService, long lastSeen) {
        this.$service = screenService;
        this.$lastSeen = lastSeen;
    }

    @Override
    public final void run() {
        ScreenService screenService = this.$service;
        long lastSeen = this.$lastSeen;
        Intrinsics.checkNotNullParameter(screenService, "this$0");
        screenService.pinRefusedAt = lastSeen;
        screenService.notifyScreens();
    }
}
