/*
 * Reacts to layout changes of car-screen views, with the integer actionId choosing what to do.
 * Several branches compare new and old bounds and act only when the size or position actually
 * changed, then post a CarActivityTask to a view so the work runs later on the UI thread rather
 * than inside this callback. Other branches report a height change, resize the music bar, ask the
 * activity to update its layout, or cut the map's viewport down to the observed view's top edge.
 */
package app.car.ui

import android.graphics.Rect
import android.view.View
import android.widget.LinearLayout
import com.obtevan.kalaamscar.screen.CarActivity

class CarLayoutChangeListener(val activity: CarActivity, val actionId: Int) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        val activity = activity
        when (actionId) {
            0 -> {
                // Only a height change is reported; a change in width alone is ignored.
                if (bottom - top != oldBottom - oldTop) {
                    activity.onHeightChanged(bottom - top)
                }
            }
            1 -> {
                // The music bar gets a fixed height when a fifth of the content is smaller than 108dp
                if (activity.content.height != 0) {
                    val displayMetrics = activity.resources.displayMetrics
                    val height = (displayMetrics.density * 108f).toInt()
                    val layoutParams = activity.musicBar.layoutParams as LinearLayout.LayoutParams
                    // Example at density 2.0: the threshold is 216 px; content 1000 px gives 200,
                    // below it, so a fixed 216 px height with weight 0; content 1200 px gives 240,
                    // so height 0 and weight 1, letting the bar take its share of the space.
                    val newHeight = if (activity.content.height / 5 < height) height else 0
                    val newWeight = if (activity.content.height / 5 >= height) 1.0f else 0.0f
                    // Setting layoutParams requests a new layout, so it is done only when a value
                    // differs, which keeps repeated layout passes from resetting the bar again and
                    // again.
                    if (layoutParams.height != newHeight || layoutParams.weight != newWeight) {
                        layoutParams.height = newHeight
                        layoutParams.weight = newWeight
                        activity.musicBar.layoutParams = layoutParams
                    }
                }
            }
            2 -> {
                // Any change in position or size, not only size, posts the mileage task.
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    activity.mileageView.post(CarActivityTask(activity, 12))
                }
            }
            3 -> {
                activity.updateLayout()
            }
            4 -> {
                // Actions 4, 5 and 6 react to size changes only; a view that merely moves posts
                // nothing.
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    activity.mirrorPane.post(CarActivityTask(activity, 14))
                }
            }
            5 -> {
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    activity.mirrorSurface().post(CarActivityTask(activity, 15))
                }
            }
            6 -> {
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    activity.mirrorPane.post(CarActivityTask(activity, 0))
                }
            }
            else -> {
                if (activity.navBar.visibility == 0) {
                    // While the nav bar is visible, the viewport's height is the observed view's
                    // top coordinate: a top of 600 gives Rect(0, 0, map width, 600), and
                    // invalidate redraws the map with it.
                    activity.map.renderer.visibleArea = Rect(0, 0, activity.map.width, top)
                    activity.map.invalidate()
                }
            }
        }
    }
}
