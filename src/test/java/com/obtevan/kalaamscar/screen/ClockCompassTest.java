package com.obtevan.kalaamscar.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import app.car.CompassGauge;
import com.obtevan.kalaamscar.Host;
import com.obtevan.kalaamscar.R;
import com.obtevan.myandroidauto.ClockView;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The clock layout and its settings, the start clock, and the compass fed by the rotation sensor. */
public class ClockCompassTest extends LinkedScreen {
    @After
    public void forgetSensor() {
        // CarActivity keeps "a rotation sensor was found" in a static; later tests have none.
        org.robolectric.util.ReflectionHelpers.setStaticField(CarActivity.class, "sensorAvailable", false);
    }

    @Test
    public void designButtonChangesDesignAndPlaySlidesToTheNext() throws Exception {
        start(true, false);
        ClockView clock = activity.clockView;
        ViewGroup buttons = activity.findViewById(R.id.clock_controls);
        int design = clock.getDesign();
        buttons.getChildAt(2).performClick(); // "Design"
        assertEquals(design + 1, clock.getDesign());
        assertEquals(design + 1, RuntimeEnvironment.getApplication().getSharedPreferences("link", 0).getInt("clockDesign", -1));

        buttons.getChildAt(3).performClick(); // "Play"
        assertTrue(clock.getPlaying());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("link", 0).getBoolean("clockPlaying", false));
        // TickRunnable (kind 0) ticks once a second and slides once slideMs has passed on the
        // wall clock (System.currentTimeMillis, which runs in real time here): Host.runUntil lets
        // the looper and the clock run together.
        long playedAt = clock.getLastSlideAt();
        assertTrue("slid", Host.runUntil(15, () -> clock.getDesign() == design + 2));
        assertTrue(System.currentTimeMillis() - playedAt >= ClockView.Companion.getSlideMs() - 200);
        // The slid design is kept too (the clock's swipe callback, UiTask).
        assertEquals(design + 2, RuntimeEnvironment.getApplication().getSharedPreferences("link", 0).getInt("clockDesign", -1));
    }

    @Test
    public void startClockShowsUntilThePhoneLinks() throws Exception {
        start(true, false);
        View prompt = activity.findViewById(R.id.pair_prompt);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        ViewGroup startClock = activity.findViewById(R.id.startClock);
        assertTrue(startClock.getChildAt(0) instanceof ClockView);
        assertTrue("linked", Host.runUntil(20, () -> service.linked));
        assertTrue("start clock closed", Host.runUntil(5, () -> prompt.getVisibility() == View.GONE));
    }

    @Test
    public void compassTurnsWithTheRotationSensor() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowSensors.addSensor(rotation);
        Host.phone("POST", "/_standin/state", "{\"layout\":\"compass\"}");
        start(true, false);
        assertTrue("linked", Host.runUntil(20, () -> service.linked));
        assertTrue("compass shown", Host.runUntil(10, () -> activity.compass().isShown() && !shadowSensors.getListeners().isEmpty()));
        // The sensor turns the gauge only once elapsedRealtime is 5 s past the last update (0 here).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        CompassGauge gauge = activity.compass();

        shadowSensors.sendSensorEventToListeners(rotationAboutZ(rotation, 0));
        assertNotNull(gauge.heading);
        float before = gauge.heading;
        shadowSensors.sendSensorEventToListeners(rotationAboutZ(rotation, 90));
        float after = gauge.heading;
        // Turning the device 90° anticlockwise about the vertical turns the heading 90° back.
        assertEquals(90f, ((before - after) % 360f + 360f) % 360f, 0.5f);
    }

    /** A rotation-vector event for the device turned by the given degrees about the z axis. */
    private static android.hardware.SensorEvent rotationAboutZ(Sensor sensor, double degrees) {
        double half = Math.toRadians(degrees) / 2;
        return SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[]{0f, 0f, (float) Math.sin(half), (float) Math.cos(half)})
                .setTimestamp(System.nanoTime()).build();
    }
}
