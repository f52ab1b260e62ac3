/*
 * On each click, builds a fresh text field wrapped in a padded container and shows it in an alert
 * dialog. OK hands that field, plus the slide views, lists, bitmaps and density from the
 * constructor, to CarActivitySlidePasteParseListener, which reads the text only when OK is
 * pressed. Cancel has no listener, so it only dismisses the dialog.
 */
package com.obtevan.kalaamscar.screen

import android.app.AlertDialog
import android.graphics.Bitmap
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout

import com.mycarconnect.car.R

// Opens a dialog into which a list of slide texts can be pasted.
internal class CarActivitySlidePasteClickListener(
    private val activity: CarActivity,
    private val density: Float,
    private val group: ViewGroup,
    private val notes: ArrayList<*>,
    private val layout: FrameLayout,
    private val images: ArrayList<*>,
    private val thumbs: Array<Bitmap>,
) : View.OnClickListener {
    override fun onClick(view: View) {
        val et = EditText(activity).apply {
            hint = activity.getString(R.string.slides_paste_hint)
            gravity = Gravity.TOP
            // Fixed eight-line field that scrolls vertically.
            minLines = 8; maxLines = 8
            isVerticalScrollBarEnabled = true
            // Multi-line plain text with keyboard suggestions turned off; Enter inserts line
            // breaks, which the parse listener splits on like any other whitespace.
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                    android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        // Horizontal padding around the field.
        val container = FrameLayout(activity).apply {
            // 20 dp in pixels, e.g. density 2.0 gives 40 px on each side; toInt truncates.
            val h = (20 * density).toInt()
            setPadding(h, 0, h, 0); addView(et)
        }
        AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(R.string.slides_paste_title)
            .setView(container)
            .setPositiveButton(android.R.string.ok, CarActivitySlidePasteParseListener(et, group, notes, activity, layout, images, thumbs, density))
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
