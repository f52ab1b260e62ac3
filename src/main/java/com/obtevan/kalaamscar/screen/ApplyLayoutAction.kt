/*
 * Runs the opening half of a layout change. A snapshot, or the live root when there is nothing
 * underneath, is placed over a dashboard card's rect and then tweened to fill the root over 800
 * ms. Timings are passed to ApplyLayoutEndAction, which cleans up and logs when the tween ends.
 */
package com.obtevan.kalaamscar.screen

import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import kotlin.jvm.internal.Ref

class ApplyLayoutAction(
    private val under: ImageView?, private val activity: CarActivity,
    private val root: View, private val fromCard: RectF, private val layout: String,
    private val snapMs: Long,
) : () -> Unit {

    override fun invoke() {
        var made: Long = SystemClock.uptimeMillis()
        val snap = under?.let { activity.snapshotOver(root) } // only snapshot when there is an overlay underneath
        // made now holds how long the snapshot took in milliseconds, and it is logged later as the
        // second picture time.
        made = SystemClock.uptimeMillis() - made
        val front = snap ?: run { activity.removeOverlay(under); root } // no snapshot: animate the live root
        front.pivotX = 0f
        front.pivotY = 0f // scale from the top-left corner, like the card rect
        // The start scale is card size over root size: a 300-pixel-wide card on a 1200-pixel root
        // starts at 0.25.
        front.scaleX = fromCard.width() / root.width
        front.scaleY = fromCard.height() / root.height
        front.translationX = fromCard.left
        front.translationY = fromCard.top
        var began = SystemClock.uptimeMillis()
        // The end action reads the tween's frame count through this holder, which is filled just
        // after start().
        val tw = Ref.ObjectRef<Tween?>()
        val tween = tween(front)
        tween.scaleX(1f)
        tween.scaleY(1f)
        tween.translationX(0f)
        tween.translationY(0f)
        tween.setDuration(800)
        tween.interpolator = DecelerateInterpolator()
        tween.end = ApplyLayoutEndAction(
            activity, snap, under, root, layout, snapMs, made, tw, began
        )
        tween.start()
        tw.element = tween
    }
}
