/*
 * Re-runs the slide settings loader for slot on the activity, passing through the same page,
 * notes, images and thumbs state.
 */
package com.obtevan.kalaamscar.screen

import android.graphics.Bitmap
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

/** Reloads a slide's settings view while its page is still attached. */
class SlideReloadRunnable(
    val slot: Int,
    val root: ViewGroup,
    val page: FrameLayout,
    val activity: CarActivity,
    val notes: ArrayList<String>,
    val images: ArrayList<ImageView>,
    val thumbs: Array<Bitmap?>
) : Runnable {

    override fun run() {
        // A page with no parent is detached, so nothing is reloaded into it.
        if (page.parent != null) {
            CarActivity.`showSlideSettings$load`(slot, root, page, activity, notes, images, thumbs)
        }
    }
}
