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

    public ScrollListener(CarActivity carActivity) {
        this.activity = carActivity;
    }

    @Override
    public final void onScrollChange(View view, int i, int i2, int i3, int i4) {
        CarActivity carActivity = activity;
        Intrinsics.checkNotNullParameter(carActivity, "this$0");
        Handler handler = carActivity.handler;
        CarActivityTask carActivityTask = carActivity.hideTilesTask;
        // Removing the task before posting it keeps only one hide pending; each scroll pushes it
        // back to 20 s from now.
        handler.removeCallbacks(carActivityTask);
        handler.postDelayed(carActivityTask, 20000L);
    }
}
