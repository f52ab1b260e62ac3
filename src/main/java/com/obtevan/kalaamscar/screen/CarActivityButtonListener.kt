/*
 * Runs one of several CarActivity actions per click, chosen by the classId fixed at construction;
 * any id not matched falls through to picking the "dash" layout. Most branches update fields on
 * the activity, such as timestamps, layoutMenu or alertHidden, and then call back into it to
 * redraw or fade views. The update branch runs the download on Io.executor and hands the result
 * back on the main executor through a SettableFuture. The layout branch builds a popup menu sized
 * to the screen space below the mirrorSwitch anchor. It stores the popup in layoutMenu so that a
 * second click closes it, and schedules an automatic close on the activity's handler.
 */
package com.obtevan.kalaamscar.screen

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.obtevan.myandroidauto.Io
import com.google.common.util.concurrent.SettableFuture
import com.mycarconnect.car.R

import kotlin.math.max

// Click listener shared by several CarActivity views; classId selects which action runs.
internal class CarActivityButtonListener(
    private val activity: CarActivity,
    private val classId: Int
) : View.OnClickListener {
    /**
     * The clicked view is ignored; only classId decides the branch.
     */
    override fun onClick(view: View?) {
        when (classId) {
0 -> {
    activity.showVolume()
}
1 -> {
    activity.service?.let { s ->
        Toast.makeText(activity, R.string.update_downloading, Toast.LENGTH_SHORT).show()
        // Download on the IO executor, then report the result on the main thread.
        val future = SettableFuture.create<String?>()
        Io.executor.execute {
            try {
                // Both the normal result and an exception complete the future, so the listener
                // below runs in either case.
                future.set(s.downloadAndInstallUpdate())
            } catch (e: Exception) {
                future.setException(e)
            }
        }
        future.addListener({
            // A failed future and a null path both lead to the failure toast.
            val updatePath = try { future.get() } catch (e: Exception) { null }
            if (updatePath != null) s.promptInstallUpdate(activity, updatePath)
            else Toast.makeText(activity, R.string.update_failed, Toast.LENGTH_LONG).show()
        }, ContextCompat.getMainExecutor(activity))
    }
}
2 -> {
    val svc = activity.service
    // In OBD-only mode the click leaves the connect screen and redraws, instead of showing the
    // start clock.
    if (svc != null && svc.obdOnly) {
        activity.showConnect = false
        activity.render()
    } else {
        activity.showStartClock(false)
    }
}
3 -> {
    // elapsedRealtime is monotonic, so this stamp is not shifted by wall-clock changes.
    activity.clockButtonsAt = SystemClock.elapsedRealtime()
    activity.fadeClockButtons()
}
4 -> {
    activity.apply {
        // A click while the menu is open only dismisses it; the dismiss listener then clears
        // layoutMenu and deselects the anchor.
        layoutMenu?.let { it.dismiss(); return@apply }
        // Sizes are dp values scaled by density; at density 2.0, stroke is 2 px and pad is 20 px.
        val d = resources.displayMetrics.density
        val stroke = (1 * d).toInt()
        val pad = (10 * d).toInt()
        val menu = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.TOP
            background = GradientDrawable().apply { cornerRadius = 24 * d; setColor(0xB31A1F26.toInt()); setStroke(stroke, 0x33FFFFFF) }
            setPadding(pad, 0, 0, pad)
        }
        val acc = ContextCompat.getColor(this, R.color.accent); val off = 0xFF3A454E.toInt()
        // Kept so the play button can be updated while the menu is open.
        menuPlay = toggleLayoutMenuRoundButton(this, d, R.drawable.ic_play, acc, "Play or pause") { service?.barView?.onPause() }
        val transport = listOf(
            toggleLayoutMenuRoundButton(this, d, R.drawable.ic_prev, off, "Previous") { service?.barView?.onSkipToPrevious() },
            menuPlay!!,
            toggleLayoutMenuRoundButton(this, d, R.drawable.ic_next, off, "Next") { service?.barView?.onSkipToNext() }
        )
        val allOpts = listOf(
            "dash" to (R.drawable.ic_dashboard to "Dashboard"), "cycle" to (R.drawable.ic_cycle to "Layout slideshow"),
            "both" to (R.drawable.ic_layout_both to "Map + audio"), "map" to (R.drawable.ic_map to "Only map"),
            "music" to (R.drawable.ic_library to "Only audio"), "obd" to (R.drawable.ic_gauge to "Only OBD"),
            "clock" to (R.drawable.ic_clock to "Clock"), "photos" to (R.drawable.ic_photo to "Photos"),
            "mirror" to (R.drawable.ic_mirror to "Mirror Screen"))
        val opts = allOpts.filter { (id, _) ->
            // When OBD is the only source, only the OBD-friendly layouts stay, plus the
            // map/audio layouts while a local media source is online.
            val svc = service
            // Example: with obdOnly true and localOnline false, "both" is filtered out; with
            // localOnline true, "both", "map" and "music" stay, while "cycle" and "mirror" are
            // still removed.
            if (svc != null && svc.obdOnly && id !in listOf("dash", "obd", "clock", "photos")) {
                val local = service
                local != null && local.localOnline && id in listOf("both", "map", "music")
            } else {
                true
            }
        }
        val catButtons = opts.map { (id, spec) -> val (ic, label) = spec
            // The layout on screen is highlighted; "cycle" is highlighted from the service's state.
            val active = if (id == shownLayout) true
                else if (id == "cycle") { val svc = service; svc != null && svc.state?.optString("layout") == "cycle" }
                else false
            // Each layout button passes its own id to setMirrorToolbar.
            toggleLayoutMenuRoundButton(this, d, ic, if (active) acc else off, label) { setMirrorToolbar(id) }
        }
        val slidesSetBtn = toggleLayoutMenuRoundButton(this, d, R.drawable.ic_tune, off, getString(R.string.slides_title)) { showProgress() }
        // The connect button exists only in OBD-only mode; listOfNotNull drops it otherwise.
        val connectBtn = if (service?.obdOnly == true) toggleLayoutMenuRoundButton(this, d, R.drawable.ic_wifi, off, getString(R.string.connect_phone)) { showConnect = true; render() } else null
        val layoutButtons = (catButtons + slidesSetBtn + listOfNotNull(connectBtn))
        // Each button also gets a top margin of pad, so tile is the height of one row; at density
        // 2.0, bt is 116 px and tile is 136 px.
        val bt = (58 * d).toInt(); val tile = bt + pad
        val rawAnchor = findViewById<View>(R.id.mirrorSwitch)
        // Height available below the anchor.
        val parent = resources.displayMetrics.heightPixels - IntArray(2).also { rawAnchor.getLocationOnScreen(it) }[1] - rawAnchor.height - (16 * d).toInt()
        // With 832 px and a pad of 20, (832 - 20) / 136 gives 5 rows; max keeps at least one row
        // when space is tiny or negative.
        val maxRows = max(1, (parent - pad) / tile)
        val dividerSpace = (15 * d).toInt()
        val count = transport.size + layoutButtons.size
        // Example: 3 transport buttons plus 6 layout buttons make 9, which is more than 5 rows, so
        // the column split below is used.
        if (count <= maxRows && count * tile + dividerSpace + pad <= parent) {
            // Everything fits in one column: transport buttons, a divider, then the layout buttons.
            val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            menu.addView(column, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = pad })
            transport.forEach { column.addView(it, LinearLayout.LayoutParams(bt, bt).apply { topMargin = pad }) }
            val divider = View(this).apply { setBackgroundColor(0x66FFFFFF) }
            column.addView(divider, LinearLayout.LayoutParams((40 * d).toInt(), max(1, stroke)).apply {
                topMargin = (12 * d).toInt(); bottomMargin = (2 * d).toInt(); gravity = Gravity.CENTER_HORIZONTAL
            })
            layoutButtons.forEach { column.addView(it, LinearLayout.LayoutParams(bt, bt).apply { topMargin = pad }) }
        } else {
            // Otherwise each group is split into columns of at most maxRows buttons.
            for (row in listOf(transport, layoutButtons)) {
                // Transport and layout groups never share a column; with maxRows 5, nine layout
                // buttons become columns of 5 and 4.
                row.chunked(maxRows).forEach { grp ->
                    val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
                    menu.addView(column, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = pad })
                    grp.forEach { column.addView(it, LinearLayout.LayoutParams(bt, bt).apply { topMargin = pad }) }
                }
            }
        }
        // The popup is given the menu's natural measured size, so it must be measured before the
        // popup is built.
        menu.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        // A focusable popup with outside touches enabled is dismissed by a tap outside it.
        val popup = PopupWindow(menu, menu.measuredWidth, menu.measuredHeight, true).apply {
            setBackgroundDrawable(ColorDrawable(0)); isOutsideTouchable = true
            setOnDismissListener { rawAnchor.isSelected = false; layoutMenu = null }
        }
        layoutMenu = popup
        // The x offset lines up the menu's right edge with the anchor's right edge.
        popup.showAsDropDown(rawAnchor, rawAnchor.width - menu.measuredWidth, (4 * d).toInt())
        // The menu is scheduled to close after 6 seconds; a close left from an earlier menu is dropped.
        handler.removeCallbacks(closeLayoutMenu)
        handler.postDelayed(closeLayoutMenu, 6000L)
    }
}
5 -> {
    activity.nudgeVolume(-10)
}
6 -> {
    activity.obdButtonsAt = SystemClock.elapsedRealtime()
    activity.service?.let { svc ->
        val d = activity.resources.displayMetrics.density
        val warn = TextView(activity).apply { setTextColor(0xFFCCCCCC.toInt()); textSize = 15f }
        val qr = ImageView(activity)
        // The switch starts from svc.web.running, so it reflects the current server state.
        val swSwitch = Switch(activity).apply { text = activity.getString(R.string.obd_web_switch); setTextColor(Color.WHITE); textSize = 17f; isChecked = svc.web.running
            // After each toggle, showWebShareDialog refreshes the warning text and QR image for
            // the new state.
            setOnCheckedChangeListener { _, on -> if (on) svc.web.start() else svc.web.stop(); CarActivity.showWebShareDialog(svc, warn, activity, qr, d, null) }
        }
        val pad = (20 * d).toInt()
        val gap = (12 * d).toInt()
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad)
            addView(swSwitch); addView(warn, LinearLayout.LayoutParams(-1, -2).apply { topMargin = gap })
            addView(qr, LinearLayout.LayoutParams(-2, -2).apply { topMargin = gap; gravity = Gravity.CENTER_HORIZONTAL })
        }
        // The warning and QR views are filled once before the dialog first appears.
        CarActivity.showWebShareDialog(svc, warn, activity, qr, d, null)
        AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setView(ScrollView(activity).apply { addView(root) })
            .setPositiveButton(android.R.string.ok, null).show()
    }
}
7 -> {
    activity.obdButtonsAt = SystemClock.elapsedRealtime()
    activity.fadeObdButtons()
}
8 -> {
    activity.nudgeVolume(10)
}
9 -> {
    activity.obdButtonsAt = SystemClock.elapsedRealtime()
    activity.fadeObdButtons()
}
10 -> {
    activity.apply {
        // Hide this alert for ten minutes.
        (alertBox.tag as? String)?.let { alertHidden.put(it, SystemClock.elapsedRealtime() + 10 * 60_000L) }
        alertBox.visibility = View.GONE
    }
}
11 -> {
    // Nothing happens when there is no service or no carObd.
    activity.service?.carObd?.choose(activity)
}
else -> {
    // Any classId outside 0 to 11 ends up here.
    activity.pickLayout("dash")
}
        }
    }
}
