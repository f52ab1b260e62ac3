/*
 * A dismiss listener that resets CarActivity's popup state. Removing popupTimeout first stops the
 * pending timeout from running for a popup that is already gone. It then clears popup and
 * popupView so no reference to the dismissed window remains.
 */
package app.car.ui;

import android.view.View;
import android.widget.PopupWindow;

import com.obtevan.kalaamscar.screen.CarActivity;

import kotlin.jvm.internal.Intrinsics;

/** Rotates the toggle arrow back and clears the activity's popup state. */
public final class PopupDismissListener implements PopupWindow.OnDismissListener {

    public final CarActivity activity;
    public final View arrow;

    public PopupDismissListener(CarActivity activity, View arrow) {
        this.activity = activity;
        this.arrow = arrow;
    }

    @Override
    public final void onDismiss() {
        CarActivity this$0 = this.activity;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.handler.removeCallbacks(this$0.popupTimeout);
        this$0.popup = null;
        this$0.popupView = null;
        // The arrow is turned back to rotation 0 over 150 ms, whatever angle it had.
        this.arrow.animate().rotation(0.0f).setDuration(150L).start();
    }
}
