/*
 * Handles taps on five clock option buttons, one instance per button, with classId choosing the
 * option: 0 white, 1 smooth, 2 design, 3 playing, anything else hud. Each tap changes that
 * ClockView property, saves it to preferences under its own key, stamps clockButtonsAt, redraws
 * the buttons through setUpClockShow and then fades them.
 */
package com.obtevan.kalaamscar.screen

import android.content.SharedPreferences
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import com.obtevan.myandroidauto.ClockView

class CarClockClickListener(
    private val clockView: ClockView,
    private val preferences: SharedPreferences,
    private val activity: CarActivity,
    private val button1: TextView,
    private val button2: TextView,
    private val button3: TextView,
    private val button4: TextView,
    private val button5: TextView,
    private val classId: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (classId) {
            0 -> {
                clockView.white = !clockView.white
                // apply() writes the preference in the background, so the click does not wait on
                // storage.
                preferences.edit().putBoolean("clockWhite", clockView.white).apply()
                // elapsedRealtime counts from boot and is not moved by wall-clock changes.
                activity.clockButtonsAt = SystemClock.elapsedRealtime()
                CarActivity.setUpClockShow(button1, clockView, button2, button3, button4, button5, activity)
                activity.fadeClockButtons()
            }
            1 -> {
                clockView.smooth = !clockView.smooth
                preferences.edit().putBoolean("clockSmooth", clockView.smooth).apply()
                activity.clockButtonsAt = SystemClock.elapsedRealtime()
                CarActivity.setUpClockShow(button1, clockView, button2, button3, button4, button5, activity)
                activity.fadeClockButtons()
            }
            2 -> {
                // The design number grows by one per tap; this listener applies no upper bound or
                // wrap.
                clockView.design = clockView.design + 1
                preferences.edit().putInt("clockDesign", clockView.design).apply()
                activity.clockButtonsAt = SystemClock.elapsedRealtime()
                CarActivity.setUpClockShow(button1, clockView, button2, button3, button4, button5, activity)
                activity.fadeClockButtons()
            }
            3 -> {
                clockView.playing = !clockView.playing
                preferences.edit().putBoolean("clockPlaying", clockView.playing).apply()
                activity.clockButtonsAt = SystemClock.elapsedRealtime()
                CarActivity.setUpClockShow(button1, clockView, button2, button3, button4, button5, activity)
                activity.fadeClockButtons()
            }
            else -> {
                clockView.hud = !clockView.hud
                // A scaleX of -1 mirrors the clock left to right while hud is on; 1 restores
                // normal drawing.
                clockView.scaleX = (if (clockView.hud) -1.0f else 1.0f)
                preferences.edit().putBoolean("clockHud", clockView.hud).apply()
                activity.clockButtonsAt = SystemClock.elapsedRealtime()
                CarActivity.setUpClockShow(button1, clockView, button2, button3, button4, button5, activity)
                activity.fadeClockButtons()
            }
        }
    }
}
