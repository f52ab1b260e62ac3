/*
 * Opens a dialog asking for a URL for one slot, using a single-line URI field. OK hands the input,
 * the shared lists, the bitmaps and the density to Slot. A reset button, backed by
 * SlotResetClickListener, appears only when a saved picture file exists for the slot.
 */
package com.obtevan.kalaamscar.screen

import android.app.AlertDialog
import android.graphics.Bitmap
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import com.mycarconnect.car.R
import java.io.File
import java.util.ArrayList

class SlotUrlClickListener(
    private val slot: Int, private val activity: CarActivity, private val density: Float,
    private val list: ArrayList<*>, private val group: ViewGroup, private val layout: FrameLayout,
    private val list1: ArrayList<*>, private val bitmaps: Array<Bitmap?>,
) : View.OnClickListener {

    override fun onClick(view: View) {
        val input = EditText(activity).apply {
            hint = "https://"
            setSingleLine(true)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        // The field gets 20 dp of horizontal padding, which is 60 pixels at density 3.
        val pad = (20 * density).toInt()
        val container = FrameLayout(activity).apply {
            setPadding(pad, 0, pad, 0)
            addView(input)
        }
        // The title number is slot + 1, so slot 0 is shown as 1.
        val builder = AlertDialog.Builder(
            activity, android.R.style.Theme_DeviceDefault_Dialog_Alert
        )
            .setTitle(activity.getString(R.string.slides_ask, slot + 1)).setView(container)
            .setPositiveButton(
                android.R.string.ok, Slot(
                    input, list, slot, group, activity, layout, list1, bitmaps, density
                )
            )
            .setNegativeButton(android.R.string.cancel, null)

        // A saved picture for this slot can be reset.
        val shotFolder = File(activity.filesDir, "startshow")
        // The picture for slot n is startshow/slotn.jpg under the app's files directory; for
        // example, slot 2 checks slot2.jpg.
        val shotFile = File(shotFolder, "slot$slot.jpg")
        val captured = shotFile.exists()
        if (captured) {
            builder.setNeutralButton(
                R.string.slides_reset, SlotResetClickListener(
                    slot, group, layout, activity, list, list1, bitmaps
                )
            )
        }
        // Cancel has no listener, so it only dismisses the dialog.
        builder.show()
    }
}
