/*
 * Small property animator for one View. Callers set targets for alpha, scale and translation, a
 * duration, and optionally an interpolator and end action, then call start(). start() captures the
 * current value of each targeted property and posts a ViewAnimationFrame, which does the per-frame
 * work. The static weak map ties each view to the token of its latest start, so starting again on
 * the same view makes earlier frames stop.
 */
package app.car.ui;

import android.os.SystemClock;
import android.view.View;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;

import app.car.util.MapUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public class ViewAnimator {
    /**
     * Weak keys keep a detached, discarded view from being held alive by this map.
     */
    public static final WeakHashMap<View, Object> TOKENS = new WeakHashMap<>();
    public final View view;
    public long duration;
    public BaseInterpolator interpolator;
    // Property keys: 0 alpha, 1 scaleX, 2 scaleY, 3 translationX, 4 translationY
    public final HashMap targets;
    /**
     * Runs once after the final frame. Null means no end action.
     */
    public Lambda endAction;
    public int generation;

    public ViewAnimator(View view) {
        Intrinsics.checkNotNullParameter(view, "view");
        this.view = view;
        this.duration = 300L;
        this.interpolator = new DecelerateInterpolator();
        this.targets = new HashMap();
    }

    public final void setAlpha(float value) {
        this.targets.put(0, Float.valueOf(value));
    }

    public final void setScaleX(float value) {
        this.targets.put(1, Float.valueOf(value));
    }

    public final void setScaleY(float value) {
        this.targets.put(2, Float.valueOf(value));
    }

    public final void setTranslationX(float value) {
        this.targets.put(3, Float.valueOf(value));
    }

    public final void setTranslationY(float value) {
        this.targets.put(4, Float.valueOf(value));
    }

    public final void setDuration(long duration) {
        // Durations below 1 become 1 so frames never divide by zero. A duration of 0 therefore
        // finishes on the first frame.
        if (duration < 1) {
            duration = 1;
        }
        this.duration = duration;
    }

    public final void start() {
        // A fresh token per start. Frames compare it by identity with the map entry.
        Object token = new Object();
        TOKENS.put(this.view, token);
        Map<Integer, Float> targets = this.targets;
        LinkedHashMap linkedHashMap = new LinkedHashMap(MapUtil.initialCapacity(targets.size()));
        for (Map.Entry entry : targets.entrySet()) {
            int property = ((Number) entry.getKey()).intValue();
            // Captures the view's current value for each target. For example, an alpha target of
            // 0.2 on a fully opaque view records 1. Keys outside 0 to 4 read rotation, matching
            // how the frame applies them.
            linkedHashMap.put(entry.getKey(), Float.valueOf(property != 0 ? property != 1 ? property != 2 ? property != 3 ? property != 4 ? this.view.getRotation() : this.view.getTranslationY() : this.view.getTranslationX() : this.view.getScaleY() : this.view.getScaleX() : this.view.getAlpha()));
        }
        // The start time uses uptimeMillis, the same clock the frame reads.
        this.view.postOnAnimation(new ViewAnimationFrame(this, token, SystemClock.uptimeMillis(), linkedHashMap));
    }
}
