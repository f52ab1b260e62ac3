/*
 * Turns rotation-vector sensor events into a compass heading on the activity. Each event fills a
 * 3x3 rotation matrix and runs it through CompassGauge.transform with the axis that points up on
 * screen for the current display rotation. It also transforms the axis out of the back of the
 * screen, and keeps whichever result has the larger x-y part. The heading is the atan2 angle of
 * that vector in degrees. It is always stored, but it is pushed to the compass gauge only when
 * sensorHeading is set and the last update and last override are both old enough.
 */
package app.car.ui;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;

import com.obtevan.kalaamscar.screen.CarActivity;

import app.car.CompassGauge;

import kotlin.jvm.internal.Intrinsics;

public final class RotationSensorListener implements SensorEventListener {
    public final CarActivity activity;
    /**
     * A nine-element array makes getRotationMatrixFromVector fill a 3x3 matrix; it is reused on
     * every event.
     */
    public final float[] rotationMatrix = new float[9];

    public RotationSensorListener(CarActivity carActivity) {
        this.activity = carActivity;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent e) {
        Intrinsics.checkNotNullParameter(e, "e");
        SensorManager.getRotationMatrixFromVector(this.rotationMatrix, e.values);
        CarActivity carActivity = this.activity;
        View view = carActivity.compass();
        int rotation = 0;
        // If the window manager cannot be reached, rotation stays 0 and the natural-orientation
        // axis is used.
        try {
            WindowManager wmService = view.getContext().getSystemService(WindowManager.class);
            rotation = wmService.getDefaultDisplay().getRotation();
        } catch (Exception ignored) {
        }

        // Axis that points up on the screen for the current display rotation.
        float[] axis;

        // Display rotations 1, 2 and 3 are 90, 180 and 270 degrees, so the screen-up axis turns to
        // +x, -y and -x in turn.
        if (rotation == 1) {
            axis = CompassGauge.transform(rotationMatrix, 1.0f, 0.0f, 0.0f);
        } else if (rotation == 2) {
            axis = CompassGauge.transform(rotationMatrix, 0.0f, -1.0f, 0.0f);
        } else if (rotation == 3) {
            axis = CompassGauge.transform(rotationMatrix, -1.0f, 0.0f, 0.0f);
        } else {
            axis = CompassGauge.transform(rotationMatrix, 0.0f, 1.0f, 0.0f);
        }
        float[] viewAxis = CompassGauge.transform(this.rotationMatrix, 0.0f, 0.0f, -1.0f);
        // The vector with the larger x-y length wins. For example, an up result of 0.1,0.1 (0.02)
        // loses to a back result of 0.6,0.8 (1.0).
        if ((viewAxis[1] * viewAxis[1]) + (viewAxis[0] * viewAxis[0]) > (axis[1] * axis[1]) + (axis[0] * axis[0])) {
            axis = viewAxis;
        }
        // atan2(x, y) measures from +y toward +x. Adding 360 and taking the remainder maps
        // -180..180 onto 0..360, so -90 becomes 270.
        this.activity.heading = (float) ((Math.toDegrees(Math.atan2((double) axis[0], (double) axis[1])) + 360.0d) % 360.0d);
        CarActivity activity = this.activity;
        // The last update must be at least 5000 ms old, but the last override must be more than
        // 5000 ms old, so an override exactly 5000 ms ago still blocks the update.
        if (activity.sensorHeading && SystemClock.elapsedRealtime() - this.activity.lastHeadingUpdate >= 5000 && SystemClock.elapsedRealtime() - this.activity.lastHeadingOverride > 5000) {
            this.activity.compass().setHeading(this.activity.heading);
        }
    }
}
