/*
 * Drives a playback position seek bar. While the user drags, the panel label shows the formatted
 * time for the current progress. Only when the touch ends is a "seek" command sent to
 * ScreenService, carrying a CommandBuilder built from the bar. seekDragging marks the drag on the
 * activity from touch start to touch stop.
 */
package app.car.ui;

import android.widget.SeekBar;

import app.car.util.CommandBuilder;

import com.obtevan.kalaamscar.screen.CarActivity;
import com.obtevan.kalaamscar.screen.ScreenService;

import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

public final class TextSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final CarViews panel;
    public final CarActivity activity;

    public TextSeekBarListener(CarViews panel, CarActivity activity) {
        this.panel = panel;
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        Intrinsics.checkNotNullParameter(bar, "bar");
        // Programmatic progress updates leave the label untouched.
        if (fromUser) {
            CarViews panel = this.panel;
            // Throws NullPointerException if activity is null, even though formatTime is called
            // statically.
            Objects.requireNonNull(this.activity);
            panel.progressText.setText(CarActivity.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar bar) {
        Intrinsics.checkNotNullParameter(bar, "bar");
        this.activity.seekDragging = true;
    }

    @Override
    public final void onStopTrackingTouch(SeekBar bar) {
        Intrinsics.checkNotNullParameter(bar, "bar");
        CarActivity carActivity = this.activity;
        // seekDragging is cleared before the service check, so a missing service still ends the
        // drag state, but no seek is sent.
        carActivity.seekDragging = false;
        ScreenService screenService = carActivity.service;
        if (screenService != null) {
            screenService.handleCommand("seek", new CommandBuilder(5, bar));
        }
    }
}
