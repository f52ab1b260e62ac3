/*
 * Rescales every child of a LinearLayout from stored base sizes, so a single factor resizes the
 * whole row.
 */
package app.car.ui

import android.widget.LinearLayout

class LayoutUpdater(
    private val container: LinearLayout,
    private val sizes: ArrayList<IntArray>,
    private val scale: Float
) : Runnable {
    override fun run() {
        val count = container.childCount
        for (index in 0 until count) {
            val child = container.getChildAt(index)
            // sizes needs one entry per child in the form [width, height, marginStart, marginEnd,
            // padding]; results truncate, so 45 at scale 1.5 gives 67.
            val original = sizes[index]
            val params = child.layoutParams as LinearLayout.LayoutParams
            params.width = (original[0] * scale).toInt()
            params.height = (original[1] * scale).toInt()
            params.marginStart = (original[2] * scale).toInt()
            params.marginEnd = (original[3] * scale).toInt()
            child.layoutParams = params
            val padding = (original[4] * scale).toInt()
            child.setPadding(padding, padding, padding, padding)
        }
    }
}
