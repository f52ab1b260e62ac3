package app.car.ui;

import android.view.View;

/**
 * Blinks a StatusIndicator's dot on its activity's handler: while the status is not OK and the
 * dot is shown, it toggles the dot between full and 0.15 opacity every 500 ms.
 */
public final class StatusBlinkRunnable implements Runnable {
    public final StatusIndicator indicator;

    public StatusBlinkRunnable(StatusIndicator indicator) {
        this.indicator = indicator;
    }

    @Override
    public void run() {
        StatusIndicator indicator = this.indicator;
        View dot = indicator.view;
        if (Boolean.FALSE.equals(indicator.state) && dot.getVisibility() == View.VISIBLE) {
            dot.setAlpha(dot.getAlpha() > 0.5f ? 0.15f : 1.0f);
            indicator.activity.handler.postDelayed(this, 500L);
        }
    }
}
