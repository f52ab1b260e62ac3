/*
 * Handles OK in a one-slot text dialog: marks slot position with an ellipsis, then starts a thread
 * running CarActivityLambda108 with the slot, the trimmed text and an image size.
 */
package com.obtevan.kalaamscar.screen

import android.content.DialogInterface
import android.graphics.Bitmap
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

// Loads the entered text into one slide slot on a background thread.
internal class CarActivitySlideTextListener(
    private val text: EditText,
    private val list: ArrayList<*>,
    private val position: Int,
    private val group: ViewGroup,
    private val activity: CarActivity,
    private val layout: FrameLayout,
    private val images: ArrayList<*>,
    private val thumbs: Array<Bitmap>,
    private val density: Float,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val line = text.text.toString().trim()
        // Blank or whitespace-only input leaves the slot unchanged and starts no thread.
        if (line.isEmpty()) return
        (list[position] as TextView).text = "…"
        // Longer side of the group, e.g. 800×480 gives 800.
        val sz = maxOf(group.width, group.height)
        Thread(CarActivityLambda108(activity, position, line, sz, layout, list, group, images, thumbs, density)).start()
    }
}
