/*
 * Restarts the activity's 20-second tile auto-hide timer on each scroll, so the tiles stay visible
 * while the user keeps scrolling.
 */
package app.car.ui;

import android.os.Handler;
import android.view.View;

import com.obtevan.kalaamscar.screen.CarActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ScrollListener implements View.OnScrollChangeListener {

    public final CarActivity activity;

    public ScrollListener(CarActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        CarActivity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        Handler handler = activity.handler;
        CarActivityTask hideTask = activity.hideTilesTask;
        // Removing the task before posting it keeps only one hide pending; each scroll pushes it
        // back to 20 s from now.
        handler.removeCallbacks(hideTask);
        handler.postDelayed(hideTask, 20000L);
    }
}
