/*
 * Handles clicks on the clock settings controls. The mode fixed at construction chooses one clock
 * property to toggle, or to advance in the case of the design. Each path saves the new value to
 * SharedPreferences under its own key, stamps the activity's clockChangedAt with the elapsed
 * realtime, refreshes the clock labels through CarActivity.updateClockLabels, and then calls
 * onSettingsChanged. Every path reads the value back from the ClockView after setting it, so the
 * stored value is whatever the view accepted.
 */
package app.car.ui;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.obtevan.myandroidauto.ClockView;
import com.obtevan.kalaamscar.screen.CarActivity;
import kotlin.jvm.internal.Intrinsics;

public final class ClockSettingsClickListener implements View.OnClickListener {

    /**
     * Chooses the branch: 0 white, 1 smooth, 2 design, 3 playing; any other value toggles the HUD.
     */
    public final int mode;

    public final ClockView clock;
    public final SharedPreferences preferences;
    public final CarActivity activity;
    public final TextView hourView;
    public final TextView minuteView;
    public final TextView secondView;
    public final TextView dayView;
    public final TextView dateView;

    public ClockSettingsClickListener(ClockView clock,
                                      SharedPreferences preferences,
                                      CarActivity activity,
                                      TextView hours,
                                      TextView minutes,
                                      TextView seconds,
                                      TextView day, TextView date, int mode) {
        this.mode = mode;
        this.clock = clock;
        this.preferences = preferences;
        this.activity = activity;
        this.hourView = hours;
        this.minuteView = minutes;
        this.secondView = seconds;
        this.dayView = day;
        this.dateView = date;
    }

    @Override
    public final void onClick(View view) {
        SharedPreferences prefs = preferences;
        switch (mode) {
            case 0: {
                // The Intrinsics checks throw if the clock or the activity reference is null,
                // before anything is changed.
                Intrinsics.checkNotNullParameter(clock, "$view");
                CarActivity carActivity = activity;
                Intrinsics.checkNotNullParameter(carActivity, "this$0");
                ClockView clock = this.clock;
                clock.setWhite(!clock.getWhite());
                // apply() saves the preference asynchronously, so the click handler does not wait
                // for the write to disk.
                prefs.edit().putBoolean("clockWhite", clock.getWhite()).apply();
                // Uses elapsedRealtime rather than wall-clock time, so the stamp is unaffected by
                // changes to the system clock.
                carActivity.clockChangedAt = SystemClock.elapsedRealtime();
                CarActivity.updateClockLabels(hourView, clock, minuteView, secondView, dayView, dateView, carActivity);
                carActivity.onSettingsChanged();
                break;
            }
            case 1: {
                Intrinsics.checkNotNullParameter(clock, "$view");
                CarActivity carActivity = activity;
                Intrinsics.checkNotNullParameter(carActivity, "this$0");
                clock.setSmooth(!clock.getSmooth());
                prefs.edit().putBoolean("clockSmooth", clock.getSmooth()).apply();
                carActivity.clockChangedAt = SystemClock.elapsedRealtime();
                CarActivity.updateClockLabels(hourView, clock, minuteView, secondView, dayView, dateView, carActivity);
                carActivity.onSettingsChanged();
                break;
            }
            case 2: {
                Intrinsics.checkNotNullParameter(clock, "$view");
                CarActivity carActivity = activity;
                Intrinsics.checkNotNullParameter(carActivity, "this$0");
                // Adds one to the current design. Any wrap-around or clamping depends on
                // ClockView.setDesign, since this code does not bound the value.
                clock.setDesign(clock.getDesign() + 1);
                prefs.edit().putInt("clockDesign", clock.getDesign()).apply();
                carActivity.clockChangedAt = SystemClock.elapsedRealtime();
                CarActivity.updateClockLabels(hourView, clock, minuteView, secondView, dayView, dateView, carActivity);
                carActivity.onSettingsChanged();
                break;
            }
            case 3:
                Intrinsics.checkNotNullParameter(clock, "$view");
                CarActivity carActivity = activity;
                Intrinsics.checkNotNullParameter(carActivity, "this$0");
                clock.setPlaying(!clock.getPlaying());
                prefs.edit().putBoolean("clockPlaying", clock.getPlaying()).apply();
                carActivity.clockChangedAt = SystemClock.elapsedRealtime();
                CarActivity.updateClockLabels(hourView, clock, minuteView, secondView, dayView, dateView, carActivity);
                carActivity.onSettingsChanged();
                break;
            default:
                Intrinsics.checkNotNullParameter(clock, "$view");
                CarActivity hudActivity = activity;
                Intrinsics.checkNotNullParameter(hudActivity, "this$0");
                clock.setHud(!clock.getHud());
                // A horizontal scale of -1 mirrors the clock left to right while HUD mode is on; 1
                // restores normal drawing.
                clock.setScaleX(clock.getHud() ? -1.0f : 1.0f);
                prefs.edit().putBoolean("clockHud", clock.getHud()).apply();
                hudActivity.clockChangedAt = SystemClock.elapsedRealtime();
                CarActivity.updateClockLabels(hourView, clock, minuteView, secondView, dayView, dateView, hudActivity);
                hudActivity.onSettingsChanged();
                break;
        }
    }
}
