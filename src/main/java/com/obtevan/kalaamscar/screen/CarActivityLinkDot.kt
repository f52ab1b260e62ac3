/*
 * Shows a round status dot, with one fill colour when the link is up and another, blinking through
 * CarActivityLinkDotBlink, when it is down. hide() removes the dot and clears the state.
 */
package com.obtevan.kalaamscar.screen

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView

class CarActivityLinkDot(private val activity: CarActivity, val view: View) {
    var linked: Boolean? = null
        private set
    private val blink = CarActivityLinkDotBlink(this, activity)

    fun hide() {
        view.visibility = View.GONE
        activity.handler.removeCallbacks(blink)
        linked = null
    }

    fun show(linkUp: Boolean) {
        view.visibility = View.VISIBLE
        // The dot is redrawn only when the state changes. hide() resets linked to null, so the
        // next show() always redraws.
        if (linked != linkUp) {
            linked = linkUp
            view.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(if (linkUp) 0xFF00E676.toInt() else 0xFFFFD600.toInt())
            }
            (view as? ImageView)?.setColorFilter(0xFF000000.toInt())
            // Pending blinks are cancelled first so that only one blink loop runs. A down link
            // starts blinking after 500 ms.
            activity.handler.removeCallbacks(blink)
            view.alpha = 1f
            if (!linkUp) activity.handler.postDelayed(blink, 500L)
        }
    }
}
