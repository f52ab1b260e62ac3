package com.obtevan.kalaamscar.screen

import android.app.AlertDialog
import android.graphics.Bitmap
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.mycarconnect.car.R

/**
 * Two modes chosen by classId: 0 fills several slots from a paste, any other value reloads one
 * slot. The same fields hold different data in each mode.
 */
internal class CarActivitySlideRunnable private constructor(
    private val classId: Int,
    private val value: Any?,
    private val activity: CarActivity,
    private val index: Int,
    private val notes: ArrayList<*>,
    private val layout: FrameLayout,
    private val views: ArrayList<*>,
    private val group: ViewGroup,
    private val extra: Any?,
    private val thumbs: Array<Bitmap>,
    private val density: Float,
) : Runnable {
    // Refreshes slot [slot] and shows [error], if any, together with [url].
    constructor(
        layout: FrameLayout,
        slot: Int,
        error: String?,
        activity: CarActivity,
        notes: ArrayList<*>,
        group: ViewGroup,
        images: ArrayList<*>,
        thumbs: Array<Bitmap>,
        url: String,
        density: Float,
    ) : this(1, error, activity, slot, notes, layout, images, group, url, thumbs, density)

    // Fills slots 0.. from [lines] at image size [size]; [tokens] holds every pasted token.
    constructor(
        lines: List<String>,
        activity: CarActivity,
        size: Int,
        tokens: ArrayList<*>,
        layout: FrameLayout,
        notes: ArrayList<*>,
        group: ViewGroup,
        images: ArrayList<*>,
        thumbs: Array<Bitmap>,
        density: Float,
    ) : this(0, lines, activity, size, tokens, layout, notes, group, images, thumbs, density)

    override fun run() {
        when (classId) {
            // ── Paste: replace slots 0..N from the given lines ──
            0 -> {
                @Suppress("UNCHECKED_CAST") val lines = value as List<String>
                // In this variant notes holds every pasted token, views the slot notes and extra the images
                val tokens = notes
                val slotNotes = views
                val images = extra as ArrayList<*>
                val failed = ArrayList<String>()
                for ((k, line) in lines.withIndex()) {
                    // In this mode index holds the image size. A failing line is recorded with its
                    // 1-based slot number, and the loop goes on to the next line.
                    try { replace(activity, k, line, index) }
                    catch (e: Exception) { failed += "${k + 1}: ${e.message ?: e}\n$line" }
                    // Refresh each slot as soon as its line has been processed
                    activity.handler.post(CarActivityLambda110(k, group, layout, activity, slotNotes, images, thumbs))
                }
                // Tokens beyond the used lines are reported as ignored
                if (tokens.size > lines.size)
                    // E.g. 15 tokens with 12 lines adds one message counting 3.
                    failed += activity.getString(R.string.slides_paste_extra, tokens.size - lines.size)
                if (failed.isNotEmpty()) {
                    // All errors are shown together, on the UI thread, after every line has been
                    // processed.
                    activity.handler.post(CarActivityLambda111(layout, activity, failed, density))
                }
            }

            // ── Single slot: reload it and show any error ──
            else -> {
                // The cast comes before the attachment check, so extra must be a String in this
                // mode.
                val t = extra as String
                // Nothing to do once the page is no longer attached
                if (layout.parent == null) return
                // The slot is reloaded whether or not there was an error.
                CarActivity.showSlideSettingsLoad(index, group, layout, activity, notes, views, thumbs)
                val error = value as String?
                if (error != null) {
                    val builder = AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    val message = TextView(activity)
                    // The error is followed by a blank line and the url; the text is selectable so
                    // it can be copied.
                    message.text = "$error\n\n$t"
                    message.setTextIsSelectable(true)
                    val pad = (20 * density).toInt()
                    // 20 dp on three sides, none at the bottom.
                    message.setPadding(pad, pad, pad, 0)
                    builder.setView(message).setPositiveButton(android.R.string.ok, null).show()
                }
            }
        }
    }
}
