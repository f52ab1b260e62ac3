/*
 * Connects the volume seek bar to the activity and ScreenService. While the user drags, each
 * change updates the label, stamps volumeChangedAt and sends the level with false. On release, the
 * final progress is sent again with true. volumeDragging is true between touch start and touch
 * stop, and both paths reschedule hiding the volume panel.
 */
package app.car.ui;

import android.os.SystemClock;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obtevan.kalaamscar.screen.CarActivity;
import com.obtevan.kalaamscar.screen.ScreenService;

import kotlin.jvm.internal.Intrinsics;

public final class VolumeSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final CarActivity activity;

    public VolumeSeekBarListener(CarActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        Intrinsics.checkNotNullParameter(bar, "bar");
        // Changes made from code are ignored, so setting the bar programmatically never pushes a
        // volume back to the service.
        if (!fromUser) {
            return;
        }
        CarActivity carActivity = this.activity;
        TextView textView = carActivity.volumeText;
        if (textView != null) {
            textView.setText(carActivity.getString(2131230838, new Object[]{Integer.valueOf(progress)}));
            carActivity.volumeChangedAt = SystemClock.elapsedRealtime();
            ScreenService screenService = carActivity.service;
            if (screenService != null) {
                screenService.setVolume(progress, false);
            }
            carActivity.scheduleVolumeHide();
            return;
        }
        // A null volumeText throws before anything is sent, even when the service exists.
        Intrinsics.throwUninitializedPropertyAccessException("volumeText");
        throw null;
    }

    @Override
    public final void onStartTrackingTouch(SeekBar bar) {
        Intrinsics.checkNotNullParameter(bar, "bar");
        this.activity.volumeDragging = true;
    }

    @Override
    public final void onStopTrackingTouch(SeekBar bar) {
        Intrinsics.checkNotNullParameter(bar, "bar");
        CarActivity carActivity = this.activity;
        carActivity.volumeDragging = false;
        ScreenService screenService = carActivity.service;
        // With no service, the release still clears volumeDragging and reschedules the hide.
        if (screenService != null) {
            screenService.setVolume(bar.getProgress(), true);
        }
        carActivity.scheduleVolumeHide();
    }
}
