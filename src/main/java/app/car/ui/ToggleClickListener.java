/*
 * Click listener for two pause buttons on the car screen: kind 0 flips layoutPaused for the layout
 * slideshow, and any other kind flips obdPaused for the OBD readings. Each click toggles the flag,
 * then swaps the button image and content description to match the new state.
 */
package app.car.ui;

import android.view.View;
import android.widget.ImageButton;

import com.obtevan.kalaamscar.screen.CarActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ToggleClickListener implements View.OnClickListener {
    public final int kind;
    public final CarActivity activity;
    public final ImageButton button;

    public ToggleClickListener(CarActivity carActivity, ImageButton imageButton, int kind) {
        this.kind = kind;
        this.activity = carActivity;
        this.button = imageButton;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        ImageButton imageButton = this.button;
        CarActivity carActivity = this.activity;
        switch (kind) {
            case 0:
                Intrinsics.checkNotNullParameter(carActivity, "this$0");
                Intrinsics.checkNotNullParameter(imageButton, "$this_apply");
                // Both kinds use the same two images, the first while paused and the second while
                // running. The description names the action the next click takes, such as "Play"
                // while paused.
                boolean paused = !carActivity.layoutPaused;
                carActivity.layoutPaused = paused;
                imageButton.setImageResource(paused ? 2130968613 : 2130968609);
                imageButton.setContentDescription(carActivity.layoutPaused ? "Play the layout slideshow" : "Pause the layout slideshow");
                return;
            default:
                Intrinsics.checkNotNullParameter(carActivity, "this$0");
                Intrinsics.checkNotNullParameter(imageButton, "$this_apply");
                // CarTimerTask kind 0 reads obdPaused and skips the OBD slide-in while it is true.
                boolean obdPaused = !carActivity.obdPaused;
                carActivity.obdPaused = obdPaused;
                imageButton.setImageResource(obdPaused ? 2130968613 : 2130968609);
                imageButton.setContentDescription(carActivity.obdPaused ? "Play the OBD readings" : "Pause the OBD readings");
                return;
        }
    }
}
