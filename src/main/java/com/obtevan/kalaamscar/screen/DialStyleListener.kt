/*
 * When a dialog button is clicked, it opens a single-choice list of AnalogDial.STYLES labels with
 * the current style preselected. Picking one saves its key as "dialStyle" in the "obd"
 * preferences, closes the list and runs the callback.
 */
package com.obtevan.kalaamscar.screen

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import com.obtevan.myandroidauto.AnalogDial
import obd.ObdLink
import com.mycarconnect.car.R

/** Opens a single-choice list of dial styles and stores the picked one. */
class DialStyleListener(obd: CarObd, private val activity: Activity, private val o: () -> Unit) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        val names = AnalogDial.STYLES
        // If the saved style is not in the list this gives -1, so no row is preselected.
        val idx = names.indexOfFirst { it.first == ObdLink.dialStyle(activity) }
        AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(R.string.obd_dial_style)
            .setSingleChoiceItems(names.map { it.second }.toTypedArray(), idx) { dialog, i ->
                activity.getSharedPreferences("obd", 0).edit()
                    .putString("dialStyle", names[i].first).apply()
                // The callback runs after apply(), so preferences read in it already return the
                // new style.
                dialog.dismiss(); o()
            }
            .setNegativeButton(android.R.string.cancel, null).show()
    }
}
