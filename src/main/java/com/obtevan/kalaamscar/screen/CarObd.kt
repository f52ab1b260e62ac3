/*
 * Lets the user pick a USB or paired Bluetooth OBD adapter, builds a JSON snapshot of the
 * monitored readings and settings, and shows or exports the adapter log. Building the instance
 * creates one ObdLink and stores a handle to this object on ObdLink. Picking an adapter saves the
 * target and then restarts that link. json() reads the link's readings only while they are fresh,
 * and adds colour and limit flags from the ObdLink settings. showLog() reads logFile while holding
 * a lock on this instance.
 */
package com.obtevan.kalaamscar.screen

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.obtevan.myandroidauto.AnalogDial
import obd.ObdLink
import com.obtevan.myandroidauto.obd.ObdParams
import com.obtevan.myandroidauto.obd.ObdUsb
import com.mycarconnect.car.R
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Picks the OBD adapter, builds the dashboard JSON from the adapter's readings and shows the
 * adapter log.
 */
class CarObd(val context: Context) {

    /**
     * Each CarObd owns its own link. Picking an adapter stops and restarts it, and json() reads
     * its readings and status.
     */
    val link = ObdLink(context)

    init {
        // The handle lives in a static slot, so a newer CarObd replaces the one stored by an
        // earlier instance.
        ObdLink.extras = ObdExtras(this)
    }

    /**
     * Kept in the app's private files folder. showLog reads it, and if it does not exist the log
     * is treated as empty.
     */
    val logFile = java.io.File(context.filesDir, "obd-log.txt")
    val stamp = java.text.SimpleDateFormat("MM-dd HH:mm:ss.SSS", java.util.Locale.US)

    /** Lists attached USB adapters and paired Bluetooth devices to pick the OBD adapter from. */
    fun choose(activity: Activity) {
        // From API 31 on, BLUETOOTH_CONNECT is a runtime permission. The request does not block,
        // so paired devices show only once it is granted, and "pick again" reopens this list after
        // that.
        if (Build.VERSION.SDK_INT >= 31 && activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
            != PackageManager.PERMISSION_GRANTED)
            activity.requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 71)
        // The target gets a "usb:" or "bt:" prefix, and the name is shown in the toast as the
        // label.
        val rows = ArrayList<Pair<String, Pair<String, String>>>() // label to (target, name)
        ObdUsb.attached(activity).forEach { (name, device) ->
            rows += activity.getString(R.string.obd_pick_usb, name) to (("usb:" + device) to name)
        }
        // Any failure while reading paired devices is ignored, so the list falls back to USB rows
        // only.
        try {
            if (Build.VERSION.SDK_INT < 31 || activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED)
                (BluetoothAdapter.getDefaultAdapter()?.bondedDevices ?: emptySet()).forEach { device ->
                    val name = device.name ?: device.address
                    rows += activity.getString(R.string.obd_pick_bt, name) to (("bt:" + device.address) to name)
                }
        } catch (e: Exception) {}
        val dialog = AlertDialog.Builder(activity,
            android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(R.string.obd_pick_title)
        // With no rows, a message is shown instead of a list, but the log, retry and cancel
        // buttons still appear.
        if (rows.isEmpty()) dialog.setMessage(R.string.obd_pick_none)
        else dialog.setItems(rows.map { it.first }.toTypedArray()) { _, i ->
            val (target, label) = rows[i].second
            // The target is saved before the restart, so the link reconnects to the new device.
            ObdLink.setTarget(activity, target, label)
            link.stop(); link.start()
            android.widget.Toast.makeText(activity,
                activity.getString(R.string.obd_pick_trying, label),
                android.widget.Toast.LENGTH_SHORT).show()
        }
        dialog
            .setPositiveButton(R.string.obd_log_title) { _, _ -> showLog(activity) }
            .setNeutralButton(R.string.obd_pick_again) { _, _ -> choose(activity) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * The org.json put calls can throw JSONException, and it is passed on to the caller.
     */
    @Throws(JSONException::class)
    fun json(): JSONObject {
        val context = this.context
        // Readings count as live only if they were refreshed less than 6000 ms ago. For example,
        // readingsAt 10000 and now 15500 gives 5500, which is live, while now 16000 gives 6000,
        // which is stale.
        val live = link != null &&
            android.os.SystemClock.elapsedRealtime() - link.readingsAt < 6000
        // When readings are stale the map is empty, so tiles are still built but carry no value,
        // colour or breached keys.
        val values = if (live) link.readings else emptyMap<String, Double>()
        val tiles = JSONArray()
        // Tiles follow the saved monitor order, and ids that ObdParams does not know are skipped.
        ObdLink.monitorIds(context).forEach { id ->
            val param = ObdParams.byId(id) ?: return@forEach
            val tile = JSONObject()
                .put("id", param.id).put("name", param.name).put("unit", param.unit)
                .put("decimals", param.decimals)
            if (param == ObdParams.SPEED_DIAL) tile.put("limit", ObdLink.maxSpeed(context))
            if (AnalogDial.isDial(param.id)) tile.put("style", ObdLink.dialStyle(context))
            values[param.id]?.let { value ->
                tile.put("value", value)
                if (param.id in ObdParams.MILEAGE_IDS) {
                    // The reading is rounded before comparing. With a minimum of 12, a reading of
                    // 11.6 rounds to 12 and gets the ok colour, while 11.4 rounds to 11 and gets
                    // the bad colour with breached true.
                    val mileage = Math.round(value).toInt()
                    val minMileage = ObdLink.minMileage(context)
                    // No colour unless a minimum is set and there is a reading
                    val colour = if (minMileage > 0 && mileage > 0) {
                        if (mileage < minMileage) ObdLink.mileageBadColour(context)
                        else ObdLink.mileageOkColour(context)
                    } else 0
                    // A colour of 0 means "no colour", so in that case neither colour nor breached
                    // is added.
                    if (colour != 0) {
                        tile.put("colour", colour)
                        tile.put("breached", Math.round(value).toInt() < ObdLink.minMileage(context))
                    }
                }
                val limit = ObdLink.maxSpeed(context)
                // Applies only to speed tiles when a limit above 0 is set. For example, with a
                // limit of 80, a reading of 80.5 rounds to 81 and is marked over.
                if ((param == ObdParams.SPEED || param == ObdParams.SPEED_DIAL) && limit > 0) {
                    val over = Math.round(value).toInt() > limit
                    tile.put("breached", over)
                    tile.put("colour", if (over) ObdLink.speedBadColour(context)
                        else ObdLink.speedOkColour(context))
                }
            }
            // Every known parameter gets a tile, whether or not it has a value.
            tiles.put(tile)
        }
        // adapter is true once any target is saved. The settings object repeats the current
        // ObdLink settings so the screen can show them.
        return JSONObject()
            .put("adapter", ObdLink.target(context).isNotEmpty())
            .put("status", link?.status.orEmpty())
            .put("label", context.getSharedPreferences("obd", 0).getString("label", "").orEmpty())
            .put("live", link != null && live)
            .put("beep", ObdLink.beep(context))
            .put("tiles", tiles)
            .put("settings", JSONObject()
                .put("dialStyle", ObdLink.dialStyle(context))
                .put("maxSpeed", ObdLink.maxSpeed(context))
                .put("speedOk", ObdLink.speedOkColour(context))
                .put("speedBad", ObdLink.speedBadColour(context))
                .put("minMileage", ObdLink.minMileage(context))
                .put("colourOk", ObdLink.mileageOkColour(context))
                .put("colourBad", ObdLink.mileageBadColour(context))
                .put("steady", ObdLink.steadyMileage(context))
                .put("beep", ObdLink.beep(context))
                .put("litres", ObdLink.engineLitres(context)))
    }

    /** Shows the adapter log in a scrollable dialog, with buttons to save and to copy it. */
    fun showLog(activity: Activity) {
        // The read holds this instance's lock. If reading fails, the exception text is shown in
        // place of the log.
        val log = synchronized(this) {
            try { if (logFile.exists()) logFile.readText() else "" } catch (e: Exception) { e.toString() }
        }
        // A header with the app and device details goes in front of the log, for both the view and
        // the export.
        val whole = "myCarConnect-Car 0.231, Android " +
            android.os.Build.VERSION.RELEASE + ", " + android.os.Build.MANUFACTURER + " " +
            android.os.Build.MODEL + "\n\n" + log
        val density = activity.resources.displayMetrics.density
        val text = android.widget.TextView(activity).apply {
            typeface = android.graphics.Typeface.MONOSPACE
            textSize = 12f
            setTextIsSelectable(true)
            setPadding((16 * density).toInt(), (8 * density).toInt(), (16 * density).toInt(), 0)
            // Only the last 30000 characters are shown, so the newest entries stay visible even if
            // the header is cut off.
            this.text = if (log.isEmpty()) activity.getString(R.string.obd_log_empty) else whole.takeLast(30000)
        }
        val scroll = android.widget.ScrollView(activity).apply { addView(text) }
        AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(R.string.obd_log_title)
            .setView(scroll)
            .setPositiveButton(R.string.obd_log_save) { _, _ ->
                if (Build.VERSION.SDK_INT < 29 && activity.checkSelfPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    // The request does not block, so a first save without the permission may fail
                    // and use the fallback folder.
                    activity.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 72)
                val name = "myCarConnect-obd-log.txt"
                val out = try {
                    // Below API 29 the file is written straight into public Downloads. From API 29
                    // on, a MediaStore Downloads entry is added instead.
                    if (Build.VERSION.SDK_INT < 29) {
                        val dir = android.os.Environment.getExternalStoragePublicDirectory(
                            android.os.Environment.DIRECTORY_DOWNLOADS)
                        dir.mkdirs()
                        java.io.File(dir, name).apply { writeText(whole) }.path
                    } else {
                        val values = android.content.ContentValues().apply {
                            put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, name)
                            put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "text/plain")
                            put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH,
                                android.os.Environment.DIRECTORY_DOWNLOADS)
                        }
                        // A null insert is turned into an exception so that the fallback below
                        // runs.
                        val uri = activity.contentResolver.insert(
                            android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                            ?: throw java.io.IOException("no folder")
                        activity.contentResolver.openOutputStream(uri)
                            ?.use { it.write(whole.toByteArray()) }
                        "Download/$name"
                    }
                } catch (e: Exception) {
                    // Fall back to the app's own external folder
                    try {
                        // If the app's external folder is not available, out becomes null and the
                        // "not saved" message is shown.
                        activity.getExternalFilesDir(null)?.let { dir ->
                            java.io.File(dir, name).apply { writeText(whole) }.path
                        }
                    } catch (e: Exception) {
                        null
                    }
                }
                android.widget.Toast.makeText(activity, out?.let {
                    activity.getString(R.string.obd_log_saved, it)
                } ?: activity.getString(R.string.obd_log_not_saved),
                    android.widget.Toast.LENGTH_LONG).show()
            }
            .setNeutralButton(android.R.string.copy) { _, _ ->
                (activity.getSystemService(android.content.ClipboardManager::class.java))!!
                    .setPrimaryClip(android.content.ClipData.newPlainText(
                        "myCarConnect OBD log", whole.takeLast(200_000)))
                // The clipboard gets up to the last 200000 characters, a much longer tail than the
                // 30000 shown on screen.
                android.widget.Toast.makeText(activity, R.string.obd_log_copied,
                    android.widget.Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        // The scroll is posted so that it runs after layout, which opens the dialog at the end of
        // the log.
        scroll.post { scroll.fullScroll(android.view.View.FOCUS_DOWN) }
    }
}
