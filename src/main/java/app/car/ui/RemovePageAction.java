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

    public RemovePageAction(FrameLayout page, FrameLayout preview, FrameLayout overlay, CarActivity activity) {
        super(0);
        this.page = page;
        this.preview = preview;
        this.overlay = overlay;
        this.activity = activity;
    }

    @Override // app.func.Action
    public final Object invoke() {
        FrameLayout page = this.page;
        // GONE, so the hidden container takes up no layout space.
        page.setVisibility(View.GONE);
        // Alpha is set back to 1 so that the next time this container is shown it starts fully
        // opaque.
        page.setAlpha(1.0f);
        page.removeView(this.preview);
        FrameLayout overlay = this.overlay;
        // The overlay is optional, so it is removed only when one was passed in.
        if (overlay != null) {
            page.removeView(overlay);
        }
        CarActivity carActivity = this.activity;
        carActivity.busy = false;
        // The activity's overlay view is restored only while the panel is showing.
        if (carActivity.getPanel().getVisibility() == View.VISIBLE) {
            View overlayView = carActivity.overlayView;
            if (overlayView != null) {
                overlayView.setVisibility(View.VISIBLE);
            }
        }
        return Empty.INSTANCE;
    }
}
