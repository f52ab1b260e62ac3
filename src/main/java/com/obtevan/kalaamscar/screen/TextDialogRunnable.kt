/*
 * Builds an alert dialog from the activity with a ScrollView around one selectable TextView, so
 * long text can be scrolled and copied.
 */
package com.obtevan.kalaamscar.screen

import android.app.AlertDialog
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView

/** Shows the given lines in a scrollable, selectable dialog while the page is still attached. */
class TextDialogRunnable(
    val page: FrameLayout,
    val activity: CarActivity,
    val lines: ArrayList<*>,
    val density: Float
) : Runnable {

    override fun run() {
        if (page.parent != null) {
            val builder = AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            val scrollView = ScrollView(activity)
            val textView = TextView(activity)
            // Lines are separated by a blank line; an empty list gives an empty text view.
            textView.text = lines.joinToString("\n\n")
            textView.setTextIsSelectable(true)
            // Padding is 20 scaled by density, so a density of 2.0 gives 40 px, with no bottom
            // padding.
            val padding = (20 * density).toInt()
            textView.setPadding(padding, padding, padding, 0)
            scrollView.addView(textView)
            // OK has a null listener, so pressing it only dismisses the dialog.
            builder.setView(scrollView).setPositiveButton(android.R.string.ok, null).show()
        }
    }
}
