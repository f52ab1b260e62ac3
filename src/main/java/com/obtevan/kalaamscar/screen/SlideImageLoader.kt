/*
 * Runs the slide fetch off the UI thread and hands its outcome to SlideLoadResultRunnable on the
 * activity handler, with error null on success or the exception text on failure.
 */
package com.obtevan.kalaamscar.screen

import android.graphics.Bitmap
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import kotlin.math.MathKt

/** Loads a slide image in the background and reports the outcome on the activity's handler. */
class SlideImageLoader(
    val activity: CarActivity,
    val slot: Int,
    val url: String,
    val size: Int,
    val page: FrameLayout,
    val notes: ArrayList<String>,
    val root: ViewGroup,
    val images: ArrayList<ImageView>,
    val thumbs: Array<Bitmap?>,
    val density: Float
) : Runnable {

    override fun run() {
        // Any Exception from the fetch is caught, so a result is always posted.
        val error: String? = try {
            MathKt.replace(activity, slot, url, size)
            null
        } catch (e: Exception) {
            e.message ?: e.toString()
        }
        activity.handler.post(SlideLoadResultRunnable(page, slot, error, activity, notes, root, images, thumbs, url, density))
    }
}
