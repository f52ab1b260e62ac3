package com.obtevan.kalaamscar.screen

import android.content.DialogInterface
import android.graphics.Bitmap
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

// Splits the pasted text and loads it into the slide slots on a background thread.
internal class CarActivitySlidePasteParseListener(
    private val text: EditText,
    private val group: ViewGroup,
    private val list: ArrayList<*>,
    private val activity: CarActivity,
    private val layout: FrameLayout,
    private val images: ArrayList<*>,
    private val thumbs: Array<Bitmap>,
    private val density: Float,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Split in order on any whitespace so the i-th token lands in slot i; only the first 12
        // tokens are used, the rest are reported as ignored.
        val tokens = text.text.toString().split(Regex("\\s+")).filterTo(ArrayList()) { it.isNotEmpty() }
        // A paste of 15 tokens fills slots 0 to 11 and reports 3 as extra. An empty paste still
        // starts the thread, which then has nothing to load or report.
        val lines = tokens.take(12)
        val sz = maxOf(group.width, group.height)
        // Placeholders are set on the UI thread, only for the slots that will be replaced, before
        // the thread starts.
        for (k in lines.indices) (list[k] as TextView).text = "…"
        Thread(CarActivitySlideRunnable(lines, activity, sz, tokens, layout, list, group, images, thumbs, density)).start()
    }
}
