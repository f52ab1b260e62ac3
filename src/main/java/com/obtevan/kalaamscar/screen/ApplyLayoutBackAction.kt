/*
 * Runs the return half of a layout change. If there is no snapshot, it fades the root in. If there
 * is a snapshot but no card for the previous layout, it fades the snapshot out. Otherwise it
 * shrinks the snapshot onto the card. Each case logs which path was taken.
 */
package com.obtevan.kalaamscar.screen

import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView

class ApplyLayoutBackAction(
    private val activity: CarActivity, private val previous: String,
    private val top: ImageView?, private val root: View, private val snapMs: Long,
) : () -> Unit {
    override fun invoke() { // shrinks the snapshot back onto its dashboard card
        // A null card selects the fade-out case below, and the log records it as missing.
        val card = activity.dashCardFor(previous)
        val top = top
        if (top == null) { // no snapshot: fade the root back in
            val tween = tween(root)
            tween.alpha(1f)
            tween.setDuration(600)
            tween.end = null
            tween.start()
            activity.cycleLog("back from $previous: no picture ($snapMs ms), faded")
        } else {
            activity.cycleLog("back from $previous: picture $snapMs ms, card ${if (card != null) "found" else "missing"}")
            if (card == null) { // no card to return to: fade the snapshot out
                val tween = tween(top)
                tween.alpha(0f)
                tween.setDuration(600)
                tween.end = ApplyLayoutBackEnd(activity, top, 0)
                tween.start()
            } else {
                // The pivot is set to the top-left so that translating to card.left and card.top
                // lines the scaled picture up with the card.
                top.pivotX = 0f
                top.pivotY = 0f
                val tween = tween(top)
                // The end scale is card size over root size, the reverse of ApplyLayoutAction's
                // start: a 300-wide card on a 1200-wide root ends at 0.25.
                tween.scaleX(card.width() / root.width)
                tween.scaleY(card.height() / root.height)
                tween.translationX(card.left)
                tween.translationY(card.top)
                tween.setDuration(800)
                tween.interpolator = AccelerateDecelerateInterpolator()
                tween.end = ApplyLayoutBackEnd(top, activity)
                tween.start()
            }
        }
    }
}
