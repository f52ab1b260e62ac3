/*
 * Tears down a page that is being shown. It hides the container, resets its alpha, removes the
 * preview view and the optional overlay view, clears the activity's busy flag, and brings back the
 * activity's overlay view if the panel is visible.
 */
package app.car.ui;

import android.view.View;
import android.widget.FrameLayout;

import app.core.Empty;
import app.func.Action;
import app.lang.LambdaBase;
import com.obtevan.kalaamscar.screen.CarActivity;

public final class RemovePageAction extends LambdaBase implements Action {
    public final FrameLayout page;
    public final FrameLayout preview;
    public final FrameLayout overlay;
    public final CarActivity activity;

    public RemovePageAction(FrameLayout frameLayout, FrameLayout frameLayout2, FrameLayout frameLayout3, CarActivity carActivity) {
        super(0);
        this.page = frameLayout;
        this.preview = frameLayout2;
        this.overlay = frameLayout3;
        this.activity = carActivity;
    }

    @Override // app.func.Action
    public final Object invoke() {
        FrameLayout frameLayout = this.page;
        // 8 is View.GONE, so the hidden container takes up no layout space.
        frameLayout.setVisibility(8);
        // Alpha is set back to 1 so that the next time this container is shown it starts fully
        // opaque.
        frameLayout.setAlpha(1.0f);
        frameLayout.removeView(this.preview);
        FrameLayout frameLayout2 = this.overlay;
        // The overlay is optional, so it is removed only when one was passed in.
        if (frameLayout2 != null) {
            frameLayout.removeView(frameLayout2);
        }
        CarActivity carActivity = this.activity;
        carActivity.busy = false;
        // 0 is View.VISIBLE; the activity's overlay view is restored only while the panel is
        // showing.
        if (carActivity.getPanel().getVisibility() == 0) {
            View view = carActivity.overlayView;
            if (view != null) {
                view.setVisibility(0);
            }
        }
        return Empty.INSTANCE;
    }
}
