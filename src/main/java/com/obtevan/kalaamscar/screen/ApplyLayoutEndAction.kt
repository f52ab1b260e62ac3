/*
 * Finishes the opening layout tween. It removes both overlays, restores the root's centre pivot if
 * the live root was scaled, and logs snapshot times, tween frames, elapsed time and screen size.
 */
package com.obtevan.kalaamscar.screen

import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import kotlin.jvm.internal.Ref

class ApplyLayoutEndAction(
    private val activity: CarActivity, private val top: ImageView?,
    private val under: ImageView?, private val root: View,
    private val layout: String, private val snapMs: Long,
    private val snap2Ms: Long, private val tw: Ref.ObjectRef<Tween?>,
    private val began: Long,
) : () -> Unit {

    override fun invoke() {
        activity.removeOverlay(top)
        activity.removeOverlay(under)
        // top is null only when no snapshot was made and the root itself was scaled from its
        // top-left corner, so only then is its pivot reset.
        if (top == null) {
            root.pivotX = root.width / 2f // pivots back at the centre of the root
            root.pivotY = root.height / 2f
        }
        val made = if (top != null) "ok" else "none" // whether a snapshot was made
        val frames = (tw.element
            ?: throw UninitializedPropertyAccessException("lateinit property tw has not been initialized")).frames
        val frame = SystemClock.uptimeMillis() - began
        activity.cycleLog(
            "out to $layout: pictures $made $snapMs+$snap2Ms ms, $frames frames in $frame ms, screen ${root.width}x${root.height}"
        )
    }
}
