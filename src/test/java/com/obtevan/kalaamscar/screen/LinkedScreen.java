package com.obtevan.kalaamscar.screen;

import static org.junit.Assert.assertTrue;

import com.obtevan.kalaamscar.Host;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** What the tests of the service and car screen linked to the stand-in phone share. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public abstract class LinkedScreen {
    protected ScreenService service;
    protected CarActivity activity;

    @Before
    public void linkPhone() throws Exception {
        Host.dropLooperKeeper();
        Host.linkPhone();
    }

    @After
    public void stopService() {
        // The service's poll and heartbeat threads end with it, so they do not reach later tests.
        if (service != null) service.onDestroy();
    }

    /** Creates the service and the car screen, and waits until the phone is linked. */
    protected void start() throws Exception {
        start(true, true);
    }

    protected void start(boolean screen, boolean awaitLink) throws Exception {
        service = Host.bindableService();
        if (screen) activity = Robolectric.buildActivity(CarActivity.class).setup().get();
        if (awaitLink) assertTrue("linked", Host.runUntil(20, () -> service.linked));
    }
}
