/*
 * A layout-change listener that compares the old and new width and height. Only when either
 * changed does it post a FocusDispatcher, built from flag and the activity, onto the container.
 */
package app.car.ui;

import android.view.View;
import android.widget.LinearLayout;

import com.obtevan.kalaamscar.screen.CarActivity;

import kotlin.jvm.internal.Intrinsics;

/** Posts a FocusDispatcher task whenever the container's size changes. */
public final class LayoutChangeListener implements View.OnLayoutChangeListener {

    public final LinearLayout container;
    public final CarActivity activity;
    public final int flag;

    public LayoutChangeListener(LinearLayout container, CarActivity activity, int flag) {
        this.container = container;
        this.activity = activity;
        this.flag = flag;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        View this_run = this.container;
        CarActivity this$0 = this.activity;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        // A pure move keeps the size: left 0→10 with right 100→110 keeps width 100, so nothing is
        // posted.
        if ((right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)) {
            this_run.post(new FocusDispatcher(this.flag, 0, this$0));
        }
    }
}
