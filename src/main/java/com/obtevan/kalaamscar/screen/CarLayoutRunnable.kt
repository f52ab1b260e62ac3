/*
 * Scales each child of the container by factor, taking width, height, start and end margins and
 * padding from the geometry row at the same index.
 */
package com.obtevan.kalaamscar.screen

import android.widget.LinearLayout

class CarLayoutRunnable(
    private val carContainer: LinearLayout,
    private val geometry: ArrayList<IntArray>,
    private val factor: Float
) : Runnable {

    override fun run() {
        for (i in 0 until carContainer.childCount) {
            val button = carContainer.getChildAt(i)
            // geometry needs a row of at least five values for every child, or indexing throws.
            val geo = geometry[i]

            val params = button.layoutParams as LinearLayout.LayoutParams
            // toInt truncates: 45 * 1.5 = 67.5 becomes 67.
            params.width = (geo[0] * factor).toInt()
            params.height = (geo[1] * factor).toInt()
            params.marginStart = (geo[2] * factor).toInt()
            params.marginEnd = (geo[3] * factor).toInt()
            button.layoutParams = params

            val pad = (geo[4] * factor).toInt()
            button.setPadding(pad, pad, pad, pad)
        }
    }
}
