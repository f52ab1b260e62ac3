/*
 * When the row's width changes, sums each entry's elements 0, 2 and 3 into a natural width. It
 * then posts a ScaleRunnable with available/natural capped at 1, so the row shrinks to fit but
 * never grows.
 */
package com.obtevan.kalaamscar.screen

import android.view.View
import android.widget.LinearLayout

class CarActivityScaleListener(
    private val list: ArrayList<IntArray>,
    private val layout: LinearLayout
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        val avail = right - left
        if (avail == oldRight - oldLeft) return           // ignore height-only / no-op layouts
        var natural = 0
        for (t in list) natural += t[0] + t[2] + t[3]
        // For example, avail 300 and natural 400 give k 0.75, while avail 500 gives 1.25, which is
        // capped to 1.
        val k = avail.toFloat() / natural
        v.post(ScaleRunnable(layout, list, if (k > 1f) 1f else k))
    }
}
