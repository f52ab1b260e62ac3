/*
 * Handles touches on the mirror pane's floating button and tells a tap from a drag. Down records
 * the raw finger position and starting margins. Move switches to dragging past a small threshold
 * and moves the button by the finger offset. Up either saves the position as fractions of the pane
 * or performs a click.
 */
package com.obtevan.kalaamscar.screen

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

class CarActivityFabDrag(private val activity: CarActivity) : View.OnTouchListener {
    /**
     * Raw screen coordinates are used so offsets stay correct while the view itself moves.
     */
    private var downX = 0f
    private var downY = 0f
    private var startX = 0
    private var startY = 0
    private var dragging = false

    // A tap clicks the button; a drag moves it and remembers where it was put.
    override fun onTouch(v: View, e: MotionEvent): Boolean {
        val lp = v.layoutParams as FrameLayout.LayoutParams
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.rawX
                downY = e.rawY
                startX = lp.leftMargin
                startY = lp.topMargin
                dragging = false
                v.alpha = 1f
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                val dx = e.rawX - downX
                val dy = e.rawY - downY
                // The threshold is 12 dp of summed x and y travel, such as 36 pixels at density 3.
                // The mirror bar is hidden once dragging starts.
                if (!dragging && (Math.abs(dx) + Math.abs(dy)) > 12 * activity.resources.displayMetrics.density) {
                    dragging = true
                    activity.showMirrorBar(false)
                }
                if (dragging) activity.moveMirrorFab(
                    startX + dx.toInt(), startY + dy.toInt()
                )
                return true
            }

            MotionEvent.ACTION_UP -> {
                // coerceAtLeast(1) avoids dividing by zero before the pane has a size. A left
                // margin of 270 on a 1080-wide pane saves 0.25.
                if (dragging) {
                    // Save the position relative to the mirror pane.
                    activity.getSharedPreferences("link", Context.MODE_PRIVATE).edit().putFloat(
                        "fabX", lp.leftMargin / activity.mirrorPane.width.coerceAtLeast(1).toFloat()
                    ).putFloat(
                        "fabY",
                        lp.topMargin / activity.mirrorPane.height.coerceAtLeast(1).toFloat()
                    ).apply()
                    v.animate().alpha(.45f).setDuration(300).start() // fade the button back down
                } else v.performClick()
                return true
            }

            // A cancel during a drag keeps the current alpha, and every branch still consumes the
            // event.
            MotionEvent.ACTION_CANCEL -> if (!dragging) {
                v.alpha = .45f
                return true
            }
        }
        return true
    }
}
