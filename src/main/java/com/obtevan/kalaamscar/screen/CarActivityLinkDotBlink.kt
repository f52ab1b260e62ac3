package com.obtevan.kalaamscar.screen

import android.view.View

/** Blinks the dot while the link is down and the dot is on screen. */
class CarActivityLinkDotBlink(
    private val dot: CarActivityLinkDot,
    private val activity: CarActivity,
) : Runnable {

    override fun run() {
        // Stops rescheduling once the link is up or the dot is hidden, so the loop ends by itself.
        if (dot.linked == false && dot.view.visibility == View.VISIBLE) {
            // Toggles between full and 0.15 opacity.
            dot.view.alpha = if (dot.view.alpha > .5f) .15f else 1f
            activity.handler.postDelayed(this, 500) // blinks once every 500 milliseconds
        }
    }
}
