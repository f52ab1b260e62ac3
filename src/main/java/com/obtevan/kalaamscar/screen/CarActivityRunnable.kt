package com.obtevan.kalaamscar.screen

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow

import com.mycarconnect.car.R

import org.json.JSONObject

/**
 * type selects one task below; any value above 14 places the mirror button.
 */
class CarActivityRunnable(private val activity: CarActivity, private val type: Int) : Runnable {
    override fun run() {
        when (type) {
            // auto-hide the tiles panel
            0 -> activity.tilesPanel.visibility = View.GONE
            // auto-hide the volume panel
            1 -> activity.volumePanel.visibility = View.GONE
            // fade the play buttons down to 20%
            2 -> listOf(activity.photosPlay, activity.clockPlayCard, activity.obdRotatePlay)
                .forEach { b ->
                    b.animate().alpha(0.2f).setDuration(600).start()
                }
            // auto-hide the split mirror bar
            3 -> activity.showMirrorBar(false)
            // auto-hide the layouts menu
            4 -> activity.layoutMenu?.dismiss()
            // close the visible start clock by itself once the link is connected
            5 -> if (activity.findViewById<View>(R.id.startClock).visibility == View.VISIBLE
                && activity.service?.connected == true) {
                activity.closingByItself = true              // marks the close as automatic
                // Reuses the close button's handler, which reads closingByItself and then resets
                // it.
                activity.findViewById<View>(R.id.startClose).performClick()
            }
            6 -> activity.fadeClockButtons()
            // end the PIN-checking state
            7 -> activity.pinChecking(false)
            8 -> {
                activity.pinBox?.let { box ->
                    // Hide the keys
                    activity.pinKeys?.visibility = View.GONE
                    // Dim the PIN box unless the service is in OBD-only mode
                    if (activity.service?.obdOnly != true) {
                        // Dims the box to 18% over 600 ms, with no end action.
                        val fade = tween(box)
                        fade.alpha(0.18f)
                        fade.setDuration(600)
                        fade.end = null
                        fade.start()
                    }

                    // Clear the phone-picked time
                    activity.phonePickedAt = 0L

                    // If we were currently scanning, go back to the list of phones
                    if (activity.phoneScanning) activity.showPhones(activity.lastFound)
                }
            }

            9 -> {
                // resize the mileage view while it is visible
                if (activity.mileageView.visibility == View.VISIBLE) activity.sizeMileage()
            }

            10 -> activity.centreTopRow()

            11 -> if (activity.thinBar) activity.centreTopRow()

            12 -> {
                // redraw the OBD tiles from the current state
                activity.obdTilesKey = ""
                // Redraws only while OBD is shown and a state exists.
                activity.service?.state?.takeIf { activity.showObd }
                    ?.let { activity.renderObd(it.optJSONObject("obd")) }
            }

            13 -> { activity.obdTilesKey = ""; activity.render() }

            14 -> activity.fitMirror()

            else -> {
                val d = activity.resources.displayMetrics.density
                val w = activity.mirrorPane.width
                val h = activity.mirrorPane.height

                // Skipped until the pane has a size, since the position is derived from its width
                // and height.
                if (w != 0 && h != 0) {
                    val size = activity.mirrorItemSize
                    val margin = (20 * d).toInt()

                    val p = activity.getSharedPreferences("link", Context.MODE_PRIVATE)
                    // Saved spots are fractions of the pane size; -1 means none was saved.
                    var fx = p.getFloat("fabX", -1f)
                    var fy = p.getFloat("fabY", -1f)

                    // place the button: use saved spot in the box, else bottom-right corner
                    val x = if (fx < 0) w - size - margin else (fx * w).toInt()
                    // E.g. a 1000x600 pane, size 120 and density 2 (margin 40) give a default of
                    // (840, 440); a saved fx of 0.5 gives x 500.
                    val y = if (fy < 0) h - size - margin else (fy * h).toInt()

                    activity.moveMirrorFab(x, y)
                }
            }
        }
    }
}
