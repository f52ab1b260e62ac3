/*
 * Dispatches a click to one of many car-screen actions, chosen by the integer actionId fixed at
 * construction, so one listener class serves many buttons in CarActivity. Most branches either
 * flip a flag on the activity, sometimes saving it in the "link" shared preferences before asking
 * the activity to redraw, or forward a command to the activity's screenService. Branches that need
 * the service use a safe call or null check, so they do nothing while screenService is null. Ids
 * 27 and 28, and any id with no branch of its own, replay a click on one of the activity's
 * left-side media buttons.
 */
package app.car.ui

import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import app.car.internal.TileUpdateTask
import com.obtevan.kalaamscar.R
import com.obtevan.kalaamscar.screen.CarActivity
import org.json.JSONObject

/**
 * Keeps no state of its own: each instance is bound to one actionId, and everything it changes
 * lives on the activity.
 */
class CarClickListener(val activity: CarActivity, val actionId: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (actionId) {
            0 -> {
                // Actions 0 and 1 move the page forward or back by passing a step of +1 or -1 to
                // changePage.
                activity.changePage(1)
            }
            1 -> {
                activity.changePage(-1)
            }
            2 -> {
                activity.showPanel(true)
            }
            3 -> {
                // Reads the stored value and writes its negation, defaulting to false, so the
                // first tap with nothing stored saves true; refreshUi then redraws with the new
                // value.
                val mapObd = activity.getSharedPreferences("link", 0).getBoolean("mapObd", false)
                activity.getSharedPreferences("link", 0).edit().putBoolean("mapObd", mapObd.not()).apply()
                activity.refreshUi()
            }
            4 -> {
                // The in-memory flag is flipped first and the same value is saved under "cards",
                // keeping activity state and preferences in step before updateCards redraws.
                activity.cardsEnabled = !activity.cardsEnabled
                activity.getSharedPreferences("link", 0).edit().putBoolean("cards", activity.cardsEnabled).apply()
                activity.updateCards()
            }
            5 -> {
                activity.openMenu()
            }
            6 -> {
                // Leaving compact mode switches expanded mode on
                val wasCompact = activity.compactMode
                // Example: compact true and expanded false become compact false and expanded true;
                // compact false becomes compact true with expanded left as it was.
                activity.compactMode = !wasCompact
                if (wasCompact) {
                    activity.expandedMode = true
                }
                activity.needsRefresh = false
                activity.applyModes()
            }
            7 -> {
                // Actions 7, 8 and 9 post navigation start, clear and stop requests; with no
                // service connected the tap is ignored.
                activity.screenService?.post("/nav/start")
            }
            8 -> {
                activity.screenService?.post("/nav/clear")
            }
            9 -> {
                activity.screenService?.post("/nav/stop")
            }
            10 -> {
                // Sends the same command as action 15.
                activity.screenService?.sendMediaCommand("prev", BeepTone.NO_EXTRA_FIELDS)
            }
            11 -> {
                activity.voiceOn = !activity.voiceOn
                // The toggle moment is stamped with elapsed realtime, a monotonic clock that
                // wall-clock changes do not affect.
                activity.voiceToggleTime = SystemClock.elapsedRealtime()
                activity.updateVoiceButton()
                val voiceService = activity.screenService
                if (voiceService != null) {
                    val voiceOn = activity.voiceOn
                    // The service's muted flag is always the inverse of voiceOn, and only muting
                    // posts an extra task to the service handler.
                    voiceService.voiceMuted = !voiceOn
                    if (!voiceOn) {
                        voiceService.handler.post(ServiceTask(voiceService, 12))
                    }
                }
                val service = activity.screenService
                if (service != null) {
                    // The new state is also sent to "/cmd" as an object with action "voice" and a
                    // boolean value, separately from the mute handling above.
                    service.post("/cmd", JSONObject().put("action", "voice").put("value", activity.voiceOn))
                }
            }
            12 -> {
                // The reroute time is stamped and the UI refreshed before the request goes out;
                // the reply is handed to CarActionTask, which shows a failure message.
                activity.rerouteTime = SystemClock.elapsedRealtime()
                activity.refreshUi()
                activity.screenService?.post("/nav/reroute", null, CarActionTask(activity, 5))
            }
            13 -> {
                // Toggles the tiles panel; when opening it, adds a button for every titled tile
                val service = activity.screenService
                if (service != null) {
                    // A visible panel is hidden and its pending auto-hide cancelled; otherwise the
                    // panel is rebuilt and shown.
                    if (activity.tilesPanel.visibility == 0) {
                        activity.handler.removeCallbacks(activity.hideTilesRunnable)
                        activity.tilesPanel.visibility = 8
                    } else {
                        // If audioState or its "tiles" array is absent, no buttons are built and
                        // count stays 0.
                        val tiles = service.navState?.optJSONArray("tiles")
                        activity.tilesRow.removeAllViews()
                        var count = 0
                        if (tiles != null) {
                            val length = tiles.length()
                            for (index in 0 until length) {
                                val title = tiles.getJSONObject(index).optString("title")
                                // Tiles with an empty or missing title are skipped, but index
                                // still counts them, so each TileClickListener gets the tile's
                                // position in the full array rather than among the shown buttons.
                                if (title.length != 0) {
                                    val button = Button(activity)
                                    button.text = title
                                    button.textSize = 20.0f
                                    button.setTextColor(ContextCompat.getColor(activity, 2130837518))
                                    button.setAllCaps(false)
                                    button.setMaxLines(2)
                                    button.setBackgroundResource(2130968576)
                                    button.backgroundTintList =
                                        ResourcesCompat.getColorStateList(activity.resources, 2130837504, activity.theme)
                                    // Sizes are given in dp and scaled by density: at density 2.0
                                    // a button is 360 by 220 pixels with a 24-pixel end margin.
                                    val params = LinearLayout.LayoutParams(
                                        (180 * activity.resources.displayMetrics.density).toInt(),
                                        (110 * activity.resources.displayMetrics.density).toInt()
                                    )
                                    params.marginEnd = (12 * activity.resources.displayMetrics.density).toInt()
                                    button.layoutParams = params
                                    button.setOnClickListener(TileClickListener(service, index, activity))
                                    activity.tilesRow.addView(button)
                                    count++
                                }
                            }
                        }
                        // With no buttons this view is made invisible, so it keeps its space,
                        // while the row is removed from the layout.
                        activity.findViewById<View>(2131034280).visibility = if (count > 0) 0 else 4
                        activity.tilesRow.visibility = if (count > 0) 0 else 8
                        val list = activity.findViewById<LinearLayout>(2131034309)
                        list.removeAllViews()
                        val label = activity.getString(2131230784)
                        // The list starts with one row built from a string resource and an empty
                        // value; TileUpdateTask then works with this list.
                        list.addView(activity.buildListHeader(label, "", null))
                        activity.findViewById<View>(2131034308).visibility = 0
                        activity.findViewById<View>(2131034310).visibility = 0
                        activity.tilesPanel.visibility = 0
                        // The panel hides itself after 20 seconds
                        activity.handler.removeCallbacks(activity.hideTilesRunnable)
                        activity.handler.postDelayed(activity.hideTilesRunnable, 20000L)
                        activity.findViewById<View>(2131034310).setOnScrollChangeListener(ScrollListener(activity))
                        // TileUpdateTask runs on a new background thread and is given the service,
                        // the list and the number of buttons built.
                        Thread(TileUpdateTask(service, activity, list, count, 1)).start()
                    }
                }
            }
            14 -> {
                activity.screenService?.let { screenService ->
                    val audioState = screenService.navState
                    // Pause or resume is sent only when the music state has a current item;
                    // otherwise a toast is shown, and refreshUi runs in both cases.
                    if (audioState?.optJSONObject("music")?.optJSONObject("item") != null) {
                        // isPlaying chooses the command: pause while playing, resume otherwise.
                        screenService.sendMediaCommand(if (screenService.isPlaying) "pause" else "resume", BeepTone.NO_EXTRA_FIELDS)
                    } else {
                        Toast.makeText(activity, 2131230808, Toast.LENGTH_SHORT).show()
                    }
                    activity.refreshUi()
                }
            }
            15 -> {
                activity.screenService?.sendMediaCommand("prev", BeepTone.NO_EXTRA_FIELDS)
            }
            16 -> {
                activity.screenService?.sendMediaCommand("next", BeepTone.NO_EXTRA_FIELDS)
            }
            17 -> {
                // Repeats the hide steps of action 13, cancelling the pending auto-hide so it
                // cannot fire later.
                activity.handler.removeCallbacks(activity.hideTilesRunnable)
                activity.tilesPanel.visibility = 8
            }
            18 -> {
                // Same as action 5.
                activity.openMenu()
            }
            19 -> {
                activity.closeOverlay()
            }
            20 -> {
                // Leaving expanded mode switches compact mode on
                val wasExpanded = activity.expandedMode
                // Example: expanded true becomes expanded false and compact true; expanded false
                // becomes expanded true with compact left as it was.
                activity.expandedMode = !wasExpanded
                if (wasExpanded) {
                    activity.compactMode = true
                }
                activity.needsRefresh = false
                activity.applyModes()
            }
            21 -> {
                activity.openSettings()
            }
            22 -> {
                // Same as action 16.
                activity.screenService?.sendMediaCommand("next", BeepTone.NO_EXTRA_FIELDS)
            }
            23 -> {
                // Switches the query input between visible and gone; when it was visible, the soft
                // keyboard is also hidden for its window.
                val editText = activity.findViewById<View>(R.id.queryInput)
                val show = editText.visibility == 0

                val editText2 = editText
                show.not().let { visibility ->
                    editText2.visibility = if (visibility) 0 else 8
                    if (show) {
                        (activity.getSystemService("input_method") as InputMethodManager)
                            .hideSoftInputFromWindow(editText.windowToken, 0)
                    } else {
                        return
                    }
                }
            }
            24 -> {
                // If session() returns null, nothing is shown.
                activity.screenService?.let { service ->
                    service.obdPicker()?.show(activity)
                }
            }
            25 -> {
                // Clearing the flag and refreshing takes the notice off the screen.
                activity.noticeVisible = false
                activity.refreshUi()
            }
            26 -> try {
                // If starting the Wi-Fi settings screen throws, for example when no activity
                // handles the action, the exception is swallowed and the tap does nothing.
                activity.startActivity(Intent("android.settings.WIFI_SETTINGS"))
            } catch (e: Exception) {
            }
            27 -> {
                // These branches run whatever click listener the left-side media buttons have.
                activity.leftPrev.performClick()
            }
            28 -> {
                activity.leftNext.performClick()
            }
            else -> {
                activity.leftPlayPause.performClick()
            }
        }
    }
}
