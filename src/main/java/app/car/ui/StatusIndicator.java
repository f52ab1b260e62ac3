/*
 * Keeps a dot view's visibility and colour in step with a status. setStatus shows the view and
 * redraws only when the value changes. A change to not-ok schedules hideRunnable after 500 ms on
 * the activity handler, while a change to ok and hide both cancel it.
 */
package app.car.ui;

import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.obtevan.kalaamscar.screen.CarActivity;

import kotlin.jvm.internal.Intrinsics;

/** Shows/hides a status dot and recolours it when the value changes. */
public final class StatusIndicator {

    public final CarActivity activity;
    public final View view;
    public final StatusBlinkRunnable hideRunnable;

    /**
     * null while hidden or never set, which forces the next setStatus to redraw.
     */
    public Boolean state;

    public StatusIndicator(CarActivity activity, View view) {
        this.activity = activity;
        this.view = view;
        this.hideRunnable = new StatusBlinkRunnable(this);
    }

    public final void hide() {
        this.view.setVisibility(View.GONE);
        this.activity.handler.removeCallbacks(this.hideRunnable);
        this.state = null;
    }

    public final void setStatus(boolean ok) {
        View view = this.view;
        view.setVisibility(View.VISIBLE);
        // Repeating the same value only re-shows the view, so a pending 500 ms callback is not
        // restarted.
        if (!Intrinsics.areEqual(this.state, Boolean.valueOf(ok))) {
            this.state = Boolean.valueOf(ok);
            GradientDrawable dotDrawable = new GradientDrawable();
            // Shape 1 is GradientDrawable.OVAL, which draws a round dot.
            dotDrawable.setShape(1);
            dotDrawable.setColor(ok ? -16718218 : -10752);
            view.setBackground(dotDrawable);
            ImageView targetImage = view instanceof ImageView ? (ImageView) view : null;
            if (targetImage != null) {
                targetImage.setColorFilter(-16777216);
            }
            Handler h = this.activity.handler;
            StatusBlinkRunnable runnable = this.hideRunnable;
            h.removeCallbacks(runnable);
            // Alpha is restored to 1 on every change, before any new callback is scheduled.
            view.setAlpha(1.0f);
            if (!ok) {
                h.postDelayed(runnable, 500L);
            }
        }
    }
}
