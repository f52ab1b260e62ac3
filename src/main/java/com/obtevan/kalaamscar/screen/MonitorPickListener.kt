package com.obtevan.kalaamscar.screen

import android.app.AlertDialog
import android.content.DialogInterface
import com.obtevan.myandroidauto.obd.ObdParam

/** Keeps the chosen monitor ids in step with the checked rows, allowing at most eight. */
class MonitorPickListener(private val all: List<ObdParam>, private val chosen: ArrayList<String>, private val checked: BooleanArray) : DialogInterface.OnMultiChoiceClickListener {
    override fun onClick(di: DialogInterface, i: Int, on: Boolean) {
        val id = all[i].id
        // The list has already checked the row, so both the view and the shared checked array are
        // reset. A ninth pick is refused.
        if (on && chosen.size >= 8) { (di as AlertDialog).listView.setItemChecked(i, false); checked[i] = false; return }
        // Ids are kept in pick order with no duplicates.
        if (on) { if (id !in chosen) chosen.add(id) } else chosen.remove(id)
    }
}
