/*
 * One frame of a ViewAnimator run, re-posted with postOnAnimation until the duration has elapsed.
 * Each frame computes the elapsed fraction from the fixed start time and passes it through the
 * animator's interpolator. It then sets every targeted property between the start value captured
 * by start() and its target. After the final frame it drops the view's token and runs the end
 * action.
 */
package app.car.ui;

import android.os.SystemClock;
import android.view.View;

import app.car.util.Extensions;
import app.car.util.MapUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ViewAnimationFrame implements Runnable {
    public final ViewAnimator holder;
    public final Object token;
    public final long startTime;
    /**
     * Snapshot of each property's value when start() ran, keyed like ViewAnimator.targets.
     */
    public final LinkedHashMap startValues;

    public ViewAnimationFrame(ViewAnimator holder, Object token, long startTime, LinkedHashMap startValues) {
        this.holder = holder;
        this.token = token;
        this.startTime = startTime;
        this.startValues = startValues;
    }

    @Override
    public final void run() {
        // A newer start() on the same view replaced the token; this frame is stale then
        ViewAnimator animator = ViewAnimator.TOKENS.get(this.holder.view) == this.token ? this.holder : null;
        // A stale frame neither updates the view nor re-posts itself, so the superseded run stops
        // here.
        if (animator != null) {
            // Incremented once for every frame that belongs to the current run.
            animator.generation++;
            // For example, a duration of 600 ms with 300 ms elapsed gives 0.5. Clamping holds the
            // fraction at 1 once frames arrive late. The duration is at least 1, so the division
            // never divides by zero.
            float fraction = Extensions.clamp((float) (SystemClock.uptimeMillis() - this.startTime) / ((float) animator.duration), 0.0f, 1.0f);
            float interpolated = animator.interpolator.getInterpolation(fraction);
            for (Map.Entry entry : (java.util.Set<Map.Entry>) animator.targets.entrySet()) {
                int property = ((Number) entry.getKey()).intValue();
                float target = ((Number) entry.getValue()).floatValue();
                float start = ((Number) MapUtil.get(this.startValues, Integer.valueOf(property))).floatValue();
                // Linear blend from the start value: start alpha 1, target 0.2 and interpolated
                // 0.5 give 0.6.
                float value = start + ((target - ((Number) MapUtil.get(this.startValues, Integer.valueOf(property))).floatValue()) * interpolated);
                View view = animator.view;
                if (property != 0) {
                    if (property != 1) {
                        if (property != 2) {
                            if (property != 3) {
                                if (property != 4) {
                                    // Any key other than 0 to 4 sets rotation. The ViewAnimator
                                    // setters only produce keys 0 to 4.
                                    view.setRotation(value);
                                } else {
                                    view.setTranslationY(value);
                                }
                            } else {
                                view.setTranslationX(value);
                            }
                        } else {
                            view.setScaleY(value);
                        }
                    } else {
                        view.setScaleX(value);
                    }
                } else {
                    view.setAlpha(value);
                }
            }
            // With the default DecelerateInterpolator, the final frame lands exactly on each
            // target.
            if (fraction < 1.0f) {
                animator.view.postOnAnimation(this);
                return;
            }
            // The token is removed before the end action runs, so an end action that calls start()
            // again keeps its new token.
            ViewAnimator.TOKENS.remove(animator.view);
            Lambda action = animator.endAction;
            if (action != null) {
                ((Function0) action).invoke();
            }
        }
    }
}
