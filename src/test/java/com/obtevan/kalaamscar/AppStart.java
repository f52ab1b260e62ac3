package com.obtevan.kalaamscar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import app.car.ui.CrashLog;
import com.obtevan.kalaamscar.screen.StartActivity;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way Android does, under Robolectric: the application is created, the
 * launcher intent goes to StartActivity (with show=true when -Dshow=true is given; -Dcrash=TEXT
 * first records a crash in the crash log, as a previous run would have; -Dlayout=NAME sets the
 * stand-in phone's layout; with map or both, a GPS fix on the stand-in's route and guidance
 * started on it), the main looper runs for
 * some seconds, and each screen shown is written as a PNG under target/. Run it with
 * `mvn test -Dtest=AppStart` (README.md).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.dropLooperKeeper();
        if (!Boolean.getBoolean("nophone")) Host.linkPhone();
        String layout = System.getProperty("layout", "");
        if (!layout.isEmpty()) Host.phone("POST", "/_standin/state", new org.json.JSONObject().put("layout", layout).toString());
        if ("compass".equals(layout)) {
            // The head unit's rotation-vector sensor (Robolectric's), which offers the compass.
            shadowOf((android.hardware.SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE))
                    .addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ROTATION_VECTOR));
        }
        if ("obd".equals(layout)) {
            // An ELM327 on a USB cable (the stand-in), which the app connects by itself.
            Host.plugUsbAdapter();
        }
        boolean map = "map".equals(layout) || "both".equals(layout);
        if (map) {
            // The head unit's GPS (Robolectric's), allowed to the app, and guidance started on the
            // stand-in phone so its route shows.
            shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
            shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                    .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
            Host.phone("POST", "/nav/start", null);
        }
        Host.bindableService();
        String crash = System.getProperty("crash", "");
        if (!crash.isEmpty()) {
            CrashLog.instance.recordCrash(app, "previous run", new RuntimeException(crash));
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (Boolean.getBoolean("show")) launch.putExtra("show", true);
        Activity screen = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        int shown = 0;
        for (int step = 0; screen != null && step < 4; step++) {
            if (map && screen instanceof com.obtevan.kalaamscar.screen.CarActivity) {
                // A GPS fix on the stand-in's route, once the screen has bound the service.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
                fix.setLatitude(51.5020);
                fix.setLongitude(-0.1221);
                fix.setAccuracy(5f);
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
                shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
            }
            Host.show(screen, Long.getLong("seconds", 6));
            if (!screen.isFinishing()) shot(screen, "screen-" + (++shown) + "-" + screen.getClass().getSimpleName());
            if (screen instanceof StartActivity && !layout.isEmpty() && !screen.isFinishing()) {
                // The report page was asked for with a layout to show: open the car screen from it, as the user does.
                String open = screen.getString(com.obtevan.kalaamscar.R.string.open_car_screen);
                Host.find(screen.getWindow().getDecorView(), v -> v instanceof android.widget.TextView
                        && open.equalsIgnoreCase(((android.widget.TextView) v).getText().toString())).performClick();
            }
            Intent next = shadowOf(screen).getNextStartedActivity();
            // An intent with no component (the car screen asking for the location permission) is
            // Android's own dialog, no screen of the app.
            screen = next == null || next.getComponent() == null ? null : (Activity) Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    private static void shot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("user.dir"), "target/" + name + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("AppStart: wrote " + out);
    }
}
