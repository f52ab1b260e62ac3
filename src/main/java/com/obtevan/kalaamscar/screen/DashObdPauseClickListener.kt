/*
 * Toggles the activity's dashObdPaused flag and updates the button to match. It shows a play icon
 * and play description while paused, and a pause icon while running.
 */
package com.obtevan.kalaamscar.screen

import android.view.View
import android.widget.ImageButton
import com.mycarconnect.car.R

class DashObdPauseClickListener(val activity: CarActivity, val button: ImageButton) :
    View.OnClickListener {

    override fun onClick(view: View) {
        activity.dashObdPaused = !activity.dashObdPaused
        button.setImageResource(
            if (activity.dashObdPaused) R.drawable.ic_play else R.drawable.ic_pause
        )
        button.contentDescription =
            if (activity.dashObdPaused) "Play the OBD readings" else "Pause the OBD readings"
    }

}
