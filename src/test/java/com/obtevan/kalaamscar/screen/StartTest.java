/*
 * Robolectric tests of app start-up. Launching StartActivity with no recorded crash hands over to
 * CarActivity and finishes at once, while a recorded crash or the "show" extra keeps it open on a
 * report page with five buttons. The button tests find those buttons by walking the window's views
 * and pick them by index, so the walk order must match the order they are laid out. Other tests
 * drive the boot receiver the manifest registers, CarQuit's delayed process kill, and the crash
 * handler and memory-based render settings the application class sets up.
 */
package com.obtevan.kalaamscar.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.graphics.Bitmap;

import app.car.StreamConfig;
import app.car.ui.CrashHandler;
import app.car.ui.CrashLog;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import com.obtevan.kalaamscar.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The start of the app: CarApp, StartActivity and its report page, BootReceiver, CarQuit. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Robolectric's application for the current test; a later test casts it to CarApp, so the
     * manifest's application class must stay CarApp.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.dropLooperKeeper();
    }

    private StartActivity launch(boolean show) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The "show" extra opens the report page even with no crash recorded, which is how the
        // button test reaches it.
        if (show) intent.putExtra("show", true);
        // setup() runs create, start and resume, so any hand-over to CarActivity has already been
        // queued when this returns.
        return Robolectric.buildActivity(StartActivity.class, intent).setup().get();
    }

    /** The five report buttons, in the order StartActivity adds them. */
    private static List<Button> buttons(StartActivity activity) {
        // Collects every Button in the whole window, not only the report's, so any extra button
        // would shift the indices the tests click.
        List<Button> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<Button> out) {
        // Parent first, then children in child-index order, so buttons come out in layout order.
        if (view instanceof Button) out.add((Button) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void launcherOpensCarScreenWhenNoCrashIsRecorded() {
        StartActivity activity = launch(false);
        // getNextStartedActivity takes the intent off Robolectric's queue, so each started
        // activity can be read only once.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CarActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(activity.isFinishing());
        // A null errorText shows the report views were never built on this path.
        assertNull(activity.errorText);
    }

    @Test
    public void recordedCrashShowsReportAndSaveWritesIt() throws Exception {
        // Recording a crash before launch is what keeps StartActivity open instead of handing
        // over.
        CrashLog.instance.recordCrash(app, "test", new IllegalStateException("boom"));
        StartActivity activity = launch(false);
        assertFalse(activity.isFinishing());
        String report = activity.errorText.getText().toString();
        assertTrue(report.contains("LAST CRASH"));
        assertTrue(report.contains("boom"));

        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Robolectric answers the first insert into the Downloads collection with .../1.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), saved);
        // Index 2 is the save button.
        buttons(activity).get(2).performClick();
        assertEquals("myCarConnect-car-errors.txt",
                resolver.getInsertStatements().get(0).getContentValues().getAsString("_display_name"));
        // The saved bytes must equal the report CrashLog builds, not only the text on screen.
        assertEquals(CrashLog.buildLogReport(activity), saved.toString(StandardCharsets.UTF_8.name()));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Download/myCarConnect-car-errors.txt"));
    }

    @Test
    public void reportButtonsCopyShareClearAndOpen() throws Exception {
        StartActivity activity = launch(true);
        List<Button> buttons = buttons(activity);
        // Exactly five buttons, or the indices below would point at the wrong ones.
        assertEquals(5, buttons.size());

        buttons.get(0).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(CrashLog.buildLogReport(activity), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        buttons.get(1).performClick();
        // Share starts a chooser that wraps an ACTION_SEND intent rather than starting the send
        // directly.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());

        File errors = new File(activity.getFilesDir(), "errors.txt");
        // Plants a stored error entry so the clear button has a file to delete.
        Files.write(errors.toPath(), "2026-01-01  ERROR  old\n".getBytes(StandardCharsets.UTF_8));
        // Puts a report that includes the planted entry on screen, so the check below shows the
        // clear also rewrote the text, ending in "(none)".
        activity.errorText.setText(CrashLog.buildLogReport(activity));
        buttons.get(3).performClick();
        assertFalse(errors.exists());
        assertTrue(activity.errorText.getText().toString().endsWith("(none)\n"));

        // Index 4 opens the car screen and finishes this activity.
        buttons.get(4).performClick();
        assertEquals(CarActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bootStartsServiceAndStartScreen() throws Exception {
        // Android hands the boot broadcast to the receiver the manifest registers for it.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
        // Resolves the receiver through the manifest, so the test fails if the boot registration
        // is dropped or duplicated.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(boot, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, boot);
        // Boot must start ScreenService and then StartActivity, in that order.
        assertEquals(ScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
    }

    @Test
    public void carQuitStopsServiceThenEndsProcess() {
        new CarQuit().onReceive(app, new Intent());
        assertEquals(ScreenService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The kill is not immediate: the service stop comes first and the kill waits on the main
        // looper.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // Advancing the main looper by one second runs the delayed kill, so that delay must stay
        // at or below one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void carAppChainsCrashHandlerAndTunesForLowMemory() {
        // Robolectric reports a small memory class, so the app takes the lighter render setup.
        assertEquals(30, StreamConfig.frameRate);
        assertEquals(Bitmap.Config.RGB_565, StreamConfig.bitmapConfig);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        List<Throwable> passedOn = new ArrayList<>();
        // The lambda stands in as the next handler in the chain and records what is passed on to
        // it.
        CrashHandler handler = new CrashHandler((CarApp) app, (t, e) -> passedOn.add(e));
        RuntimeException crash = new RuntimeException("main crash");
        // A crash on the main thread is written to the crash log and passed on, so passedOn goes
        // from 0 to 1.
        handler.uncaughtException(Looper.getMainLooper().getThread(), crash);
        assertEquals(1, passedOn.size());
        assertTrue(CrashLog.readLastCrash(app).contains("main crash"));

        // A crash on another thread is not passed on: the count stays at 1.
        handler.uncaughtException(new Thread("worker"), new RuntimeException("worker error"));
        assertEquals(1, passedOn.size());
    }
}
