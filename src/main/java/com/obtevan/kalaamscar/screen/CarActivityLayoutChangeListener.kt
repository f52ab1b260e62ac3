package com.obtevan.kalaamscar.screen

import android.graphics.Rect
import android.view.View
import android.widget.LinearLayout

// Layout change handlers for CarActivity's views.
internal class CarActivityLayoutChangeListener(
    private val activity: CarActivity,
    // Selects which view's handler runs.
    private val classId: Int,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        when (classId) {
            0 -> {
                val h = activity.content.height
                // Content has not been measured yet; without this return, a fifth of zero would
                // pin musicBar to the minimum.
                if (h == 0) return
                // 108 dp in pixels, e.g. 216 px at density 2.0.
                val minHeight = (108 * activity.resources.displayMetrics.density).toInt()
                val lp = activity.musicBar.layoutParams as LinearLayout.LayoutParams
                // While a fifth of the content is below the minimum, pin musicBar to that minimum;
                // otherwise let it take its share by weight.
                val fifth = h / 5
                // With h = 1000 px and a 216 px minimum, fifth is 200, giving height 216 and
                // weight 0; with h = 1200 px, fifth is 240, giving height 0 and weight 1.
                val newH = if (fifth < minHeight) minHeight else 0
                val targetWeight = if (fifth >= minHeight) 1f else 0f
                // Skip the write if neither height nor weight has changed, as setting the params requests a layout
                if (lp.height != newH || lp.weight != targetWeight) {
                    lp.height = newH
                    lp.weight = targetWeight
                    activity.musicBar.layoutParams = lp
                }
            }
            1 -> {
                val h = bottom - top
                // Only a height change resizes the toolbars; moves and width changes are ignored.
                if (h != oldBottom - oldTop) activity.sizeToolbars(h)
            }
            2 -> {
                activity.centreTopRow()
            }
            3 -> {
                val changed = left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom
                // Any change of position or size posts the update, which runs after the current
                // layout pass.
                if (changed) activity.mileageView.post(CarActivityLambda46(activity, 9))
            }
            4 -> {
                // Only size changes post an update here and in the next two cases; moves alone are
                // ignored.
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
                    activity.mirrorPane.post(CarActivityLambda46(activity, 14))
            }
            5 -> {
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
                    activity.obdGrid.post(CarActivityLambda46(activity, 13))
            }
            6 -> {
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
                    activity.mirrorPane.post(CarActivityLambda46(activity, 15))
            }
            else -> {
                // The map's visible area ends where this view begins
                if (activity.navBar.visibility == View.VISIBLE)
                    activity.map.apply { renderer.visibleArea = Rect(0, 0, width, top); invalidate() }
            }
        }
    }
}
