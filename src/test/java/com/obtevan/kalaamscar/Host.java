package com.obtevan.kalaamscar;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import app.worker.AdvanceTask;
import com.obtevan.kalaamscar.screen.ScreenService;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import static org.robolectric.Shadows.shadowOf;

/** What the tests need of Robolectric as the app's host. */
public final class Host {
    private Host() {
    }

    /**
     * CarApp posts AdvanceTask kind 3, which keeps the main looper alive by running Looper.loop()
     * inside it. Robolectric drives the main looper from the test's own thread, where that nested
     * loop never returns, so it is taken off the main queue before a test lets the looper run.
     */
    public static void dropLooperKeeper() {
        MessageQueue queue = Looper.getMainLooper().getQueue();
        List<Message> keepers = new ArrayList<>();
        for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
            if (m.getCallback() instanceof AdvanceTask && ((AdvanceTask) m.getCallback()).kind == 3) keepers.add(m);
        }
        for (Message m : keepers) m.getTarget().removeCallbacks(m.getCallback());
    }

    /**
     * Robolectric does not create a service when an activity binds to it; Android does. This
     * creates ScreenService and hands its binder to every bind, as Android would, and returns it.
     */
    public static ScreenService bindableService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, ScreenService.class);
        ScreenService service = Robolectric.buildService(ScreenService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenService.class), service.onBind(intent));
        return service;
    }
}
