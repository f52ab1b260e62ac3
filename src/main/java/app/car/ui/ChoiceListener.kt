/*
 * Multi-choice dialog listener with two behaviours chosen by mode. Mode 0 keeps at most two chosen
 * ids taken from JSON options and evicts the oldest. Mode 1 collects ObdParam ids up to eight and
 * refuses further checks.
 */
package app.car.ui

import android.app.AlertDialog
import android.content.DialogInterface
import com.obtevan.myandroidauto.obd.ObdParam
import org.json.JSONObject

class ChoiceListener private constructor(
    val mode: Int,
    val selected: ArrayList<Any>,
    val items: List<Any>,
    val checked: BooleanArray
) : DialogInterface.OnMultiChoiceClickListener {

    /**
     * In mode 0, selected holds the JSONObject options shown in the dialog, and items is the list
     * of chosen id strings that onClick changes.
     */
    constructor(selected: ArrayList<Any>, items: ArrayList<Any>, checked: BooleanArray) :
        this(0, selected, items, checked)

    constructor(items: List<Any>, selected: ArrayList<Any>, checked: BooleanArray) :
        this(1, selected, items, checked)

    override fun onClick(dialog: DialogInterface, which: Int, isChecked: Boolean) {
        val state = checked
        val extra = selected
        val options = items
        when (mode) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val list = options as ArrayList<Any>
                val pid = (extra[which] as JSONObject).optString("id")
                if (isChecked) {
                    list.add(pid)
                    // The oldest choice goes first: with A and B chosen, checking C gives [A, B,
                    // C], then A is removed and its row unchecked, leaving [B, C]; an id with no
                    // matching option is dropped without unchecking anything.
                    while (list.size > 2) {
                        val dropped = list.removeAt(0) as String
                        var droppedIndex = -1
                        for ((i, option) in extra.withIndex()) {
                            if ((option as JSONObject).optString("id") == dropped) {
                                droppedIndex = i
                                break
                            }
                        }
                        if (droppedIndex >= 0) {
                            state[droppedIndex] = false
                            (dialog as AlertDialog).listView.setItemChecked(droppedIndex, false)
                        }
                    }
                } else {
                    list.remove(pid)
                }
                state[which] = isChecked
            }
            else -> {
                val id = (options[which] as ObdParam).id
                // The eighth id is the last allowed; a ninth check is undone in both the list view
                // and checked, and selected stays unchanged.
                if (isChecked && extra.size >= 8) {
                    (dialog as AlertDialog).listView.setItemChecked(which, false)
                    state[which] = false
                } else if (isChecked) {
                    if (!extra.contains(id)) extra.add(id)
                } else {
                    extra.remove(id)
                }
            }
        }
    }
}
