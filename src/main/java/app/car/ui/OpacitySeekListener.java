/*
 * Turns the info-panel opacity slider into a saved percentage, updates its label, and applies it
 * to the activity on every change.
 */
package app.car.ui;

import android.content.SharedPreferences;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obtevan.kalaamscar.screen.CarActivity;

import kotlin.jvm.internal.Intrinsics;

public final class OpacitySeekListener implements SeekBar.OnSeekBarChangeListener {

    public final SharedPreferences prefs;

    public final TextView label;

    public final CarActivity activity;

    public OpacitySeekListener(SharedPreferences prefs, TextView label, CarActivity activity) {
        this.prefs = prefs;
        this.label = label;
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar b, int progress, boolean fromUser) {
        Intrinsics.checkNotNullParameter(b, "b");
        
        // Progress maps to steps of 10 starting at 20: progress 0 gives 20 and progress 8 gives
        // 100. fromUser is not checked, so changes made in code are saved too.
        int value = 20 + (progress * 10);
        this.prefs.edit().putInt("infoOpacity", value).apply();
        
        this.label.setText(this.activity.getString(2131230780, new Object[]{value}));
        // Called only after the new value has been saved.
        this.activity.applyInfoOpacity();
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        Intrinsics.checkNotNullParameter(seekBar, "b");
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        Intrinsics.checkNotNullParameter(seekBar, "b");
    }
}
