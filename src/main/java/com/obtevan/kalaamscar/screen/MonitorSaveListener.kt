package com.obtevan.kalaamscar.screen

import android.app.Activity
import android.content.DialogInterface
import obd.ObdLink

/** Stores the chosen monitor ids and then runs the given callback. */
class MonitorSaveListener(private val activity: Activity, private val ids: ArrayList<String>, private val o: () -> Unit) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        // Stores the ids in the order they were picked.
        ObdLink.setMonitorIds(activity, ids)
        o()
    }
}
