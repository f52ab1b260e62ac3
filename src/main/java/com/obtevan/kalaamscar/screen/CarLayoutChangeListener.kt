/*
 * Whenever the view's width or height changes, posts DispatchRunnable job 0, which calls
 * onObdGridResized with urlHeight.
 */
package com.obtevan.kalaamscar.screen

import android.view.View
import android.widget.LinearLayout

// Only a real size change re-sizes the tile, never a move.
class CarLayoutChangeListener(
    private val mainLayout: LinearLayout,
    private val activity: CarActivity,
    private val urlHeight: Int
) : View.OnLayoutChangeListener {

    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // A move keeps both sizes: left going from 0 to 10 and right from 100 to 110 leaves the
        // width at 100, so nothing is posted.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
            mainLayout.post(DispatchRunnable(urlHeight, 0, activity))
    }
}
