/*
 * Toggles the activity's cyclePaused flag and updates the button to match. It shows a play icon
 * and play description while paused, and a pause icon while running.
 */
package com.obtevan.kalaamscar.screen

import android.view.View
import android.widget.ImageButton
import com.mycarconnect.car.R

class CyclePauseClickListener(val activity: CarActivity, val button: ImageButton) :
    View.OnClickListener {

    override fun onClick(view: View) {
        activity.cyclePaused = !activity.cyclePaused
        button.setImageResource(
            if (activity.cyclePaused) R.drawable.ic_play else R.drawable.ic_pause
        )
        button.contentDescription =
            if (activity.cyclePaused) "Play the layout slideshow" else "Pause the layout slideshow"
    }
}
