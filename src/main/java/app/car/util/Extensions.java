package app.car.util;

import android.view.View;

import app.car.ui.ViewAnimator;

import kotlin.ranges.RangesKt;

/** Small helpers: coerceIn (clamp) and the app's view animation starter (animate). */
public final class Extensions {
    private Extensions() {
    }

    /** Starts describing an animation of the view (ViewAnimator); start() runs it. */
    public static ViewAnimator animate(View view) {
        return new ViewAnimator(view);
    }

    /** RangesKt.coerceIn(float). */
    public static float clamp(float value, float minimumValue, float maximumValue) {
        return RangesKt.coerceIn(value, minimumValue, maximumValue);
    }
}
