/*
 * Opens the PIN keypad and hides the phone list when a touch on the mirror ends, unless a PIN is
 * already waiting. It returns false, so the view still handles the touch itself.
 */
package com.obtevan.kalaamscar.screen

import android.view.MotionEvent
import android.view.View
import android.widget.GridLayout

class CarActivityMirrorTouchListener(
    private val activity: CarActivity,
    private val onPress: () -> Unit,     // called when the touch opens the keys
    private val pinKeys: GridLayout
) : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_UP && !activity.pinAwaiting) {
            onPress()
            pinKeys.visibility = View.VISIBLE
            activity.phoneList?.visibility = View.GONE
        }
        return false   // don't consume the touch
    }
}
