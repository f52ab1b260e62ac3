/*
 * Turns touches on a floating button into either a drag or a click. DOWN records the raw touch
 * point and the button's starting margins. MOVE turns into a drag once travel passes a
 * density-scaled threshold, then hides the button menu and moves the button. UP either saves the
 * position or performs a click. These fields carry state between the events of one gesture, so
 * each gesture must begin with DOWN.
 */
package app.car.ui

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.obtevan.kalaamscar.screen.CarActivity
import kotlin.math.absoluteValue

/**
 * FAB drag-on-tap detector. Stores its own startX/Y/marginX/marginY/dragging state.
 * A touch that moves more than ~12dp from its DOWN point is a drag; otherwise lets the click through.
 */
class FabDragListener(private val activity: CarActivity) : View.OnTouchListener {
    private var startX = 0f
    private var startY = 0f
    private var startMarginX = 0
    private var startMarginY = 0
    private var dragging = false

    override fun onTouch(v: View, e: MotionEvent): Boolean {
        val lp = v.layoutParams as FrameLayout.LayoutParams
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startX = e.rawX; startY = e.rawY
                startMarginX = lp.leftMargin; startMarginY = lp.topMargin
                dragging = false
                v.alpha = 1f
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = e.rawX - startX; val dy = e.rawY - startY
                // Travel is |dx|+|dy|. At density 2 the threshold is 24px, so dx=15, dy=10 gives
                // 25 and starts a drag.
                if (!dragging && (dx.absoluteValue + dy.absoluteValue) > 12 * activity.resources.displayMetrics.density) {
                    dragging = true
                    activity.showFabMenu(false)
                }
                // Offsets are added to the margins captured at DOWN, so rounding does not
                // accumulate across moves.
                if (dragging) activity.moveFab(startMarginX + dx.toInt(), startMarginY + dy.toInt())
            }
            MotionEvent.ACTION_UP -> {
                if (dragging) {
                    // Save the position as a FRACTION of the pane (0..1), not raw pixels.
                    val p = activity.getSharedPreferences("link", Context.MODE_PRIVATE).edit()
                    val pane = activity.mirrorPane
                    // coerceAtLeast(1) avoids dividing by a zero size before layout. A leftMargin
                    // of 300 on a 1200px pane stores 0.25.
                    p.putFloat("fabX", lp.leftMargin.toFloat() / pane.width.coerceAtLeast(1))
                        .putFloat("fabY", lp.topMargin.toFloat() / pane.height.coerceAtLeast(1)).apply()
                    v.animate().alpha(0.45f).setDuration(300).start()
                } else v.performClick()
            }
            MotionEvent.ACTION_CANCEL -> if (!dragging) v.alpha = 0.45f
        }
        // Every event is consumed, so a click happens only through performClick.
        return true
    }
}
