/*
 * Delays an action until the view tree's second pre-draw pass: the first pass only counts and
 * invalidates, and the second unregisters this listener and runs the action.
 */
package com.obtevan.kalaamscar.screen

import android.view.View
import android.view.ViewTreeObserver
import kotlin.jvm.internal.Ref

class AfterLayoutPreDrawListener(
    private val frames: Ref.IntRef,
    private val root: View,
    private val run: () -> Unit,
) : ViewTreeObserver.OnPreDrawListener {

    override fun onPreDraw(): Boolean {
        frames.element += 1
        if (frames.element < 2) {
            root.invalidate() // skip the first pass and force another draw
            return true
        }
        // isAlive is checked because removing a listener from a dead observer throws, and removing
        // the listener before run() keeps the action to a single call.
        if (root.viewTreeObserver.isAlive) root.viewTreeObserver.removeOnPreDrawListener(this)
        run()
        return true
    }
}
