/*
 * Runs one of several repeating UI loops for the activity, picked by classId; each loop keeps
 * going only by re-posting itself to the activity's handler. The first run must be posted from
 * elsewhere. Jobs read and write shared activity fields such as busy flags on the main thread. The
 * photo check and the OBD scan run on a background thread and post their results back through
 * runOnUiThread.
 */
package com.obtevan.kalaamscar.screen

import android.content.Context
import android.view.View
import android.view.animation.DecelerateInterpolator
import com.mycarconnect.car.R

class CarActivityTick(
    private val activity: CarActivity,
    private val classId: Int,
) : Runnable {
    override fun run() {
        // `classId` picks the job: 0 = progress/cycle layout, 1 = OBD grid rotation,
        // 2 = live start poll, 3 = OBD dot blink, 4 = phone scan, else = PIN field pulse.
        when (classId) {
            0 -> { // every 500ms: refresh progress, show the waiting status, re-apply the cycle layout
                activity.showProgress()
                // A null service counts as not connected because of the != true check, so the
                // waiting status also shows when there is no service.
                if (activity.service?.connected != true && activity.findViewById<View>(R.id.startClock).visibility == View.VISIBLE) activity.waitingStatus()
                activity.service?.state?.let { s ->
                    if (s.optString("layout") == "cycle" && activity.bothSince == null) activity.applyLayout(activity.cycleLayout(s))
                }
                activity.handler.postDelayed(this, 500)
            }
            1 -> { // every 4s: slide the OBD grid in from alternating sides
                // The next tick is queued before any check, so this loop keeps running even when
                // there is no OBD state.
                activity.handler.postDelayed(this, 4000)
                activity.service?.state?.optJSONObject("obd")?.let { obd ->
                    // Only rotate when there are at least two tiles.
                    val tilesArr = obd.optJSONArray("tiles")
                    // Elvis binds tighter than >=, so a missing tiles array counts as 0 and hides
                    // the rotate control.
                    val hasTiles = tilesArr?.length() ?: 0 >= 2
                    activity.obdRotatePlay.visibility = if (activity.showDash && activity.showObd && hasTiles) View.VISIBLE else View.GONE
                    if (activity.showDash && activity.showObd && hasTiles && activity.obdGrid.width != 0 && !activity.dashObdPaused) {
                        // Pre-increment alternates the side: index 0 becomes 1 (odd), so the grid
                        // enters from the left; 2 (even) enters from the right.
                        val dir = if (++activity.dashObdIndex % 2 == 0) 1f else -1f
                        activity.renderObd(obd)
                        // The grid starts a full width off to one side at 0.3 alpha, then slides
                        // back to 0 over 450 ms.
                        activity.obdGrid.cancelTween(); activity.obdGrid.translationX = dir * activity.obdGrid.width; activity.obdGrid.alpha = 0.3f
                        activity.obdGrid.tween().apply { translationX(0f); alpha(1f); setDuration(450); interpolator = DecelerateInterpolator(); end = null }.start()
                    }
                }
            }
            2 -> { // while the live start pane is showing, check the photo source every 15s
                // The loop ends as soon as the pane hides, the start is closing or the activity is
                // finishing.
                if (activity.liveStartPane?.visibility == View.VISIBLE && !activity.startClosing && !activity.isFinishing) {
                    activity.handler.postDelayed(this, 15_000)
                    // liveChecking stops a second background check from starting while one is
                    // still running.
                    if (!activity.liveChecking) {
                        activity.liveChecking = true
                        val p = activity.getSharedPreferences("link", Context.MODE_PRIVATE)
                        val saved = p.getString("photosUrl", "") ?: ""
                        val photosUrl = if (saved.isEmpty() || WebPhotos.OLD_DEFAULTS.contains(saved))
                            "https://slideshow.example/images/" else saved
                        val recite = p.getInt("photosInterval", 8)
                        val cover = activity.liveStart == null
                        Thread {
                            WebPhotos.checkUpdate(photosUrl, cover, recite)?.let { phase ->
                                activity.runOnUiThread {
                                    // A null phase changes nothing, and a phase is ignored once
                                    // the live start is opening or done.
                                    if (!activity.liveStartingOpen && !activity.liveDone) { activity.liveDotsPhase = phase; activity.renderLiveTitle() }
                                }
                            }
                            // Clears the busy flag whether or not a phase came back.
                            activity.runOnUiThread { activity.liveChecking = false }
                        }.start()
                    }
                }
            }
            3 -> { // blink the OBD dot while it is set to blink
                if (activity.obdDotBlinks && activity.obdDot.visibility == View.VISIBLE) {
                    // An alpha of 1 becomes 0.25 and 0.25 becomes 1, so the dot blinks every 500
                    // ms.
                    activity.obdDot.alpha = if (activity.obdDot.alpha > 0.5f) 0.25f else 1f
                    activity.handler.postDelayed(this, 500)
                } else activity.obdDot.alpha = 1f
            }
            4 -> { // while phone scanning is on, start a scan through the service every 8s
                if (activity.phoneScanning) {
                    activity.handler.postDelayed(this, 8000)
                    activity.service?.takeIf { !activity.scanRunning }?.let { service ->
                        activity.scanRunning = true
                        Thread {
                            val devices = service.scanObd()
                            activity.runOnUiThread {
                                activity.scanRunning = false
                                // An empty result keeps phoneScanning on, so the next tick scans
                                // again; finding devices ends the loop.
                                if (devices.isNotEmpty()) {
                                    activity.phoneScanning = false
                                    activity.choosingObd = true; activity.obdDevices = devices
                                    if (activity.showDash) activity.renderObdPair() else activity.renderPrayerContextual()
                                }
                            }
                        }.start()
                    }
                }
            }
            else -> { // pulse the PIN field while the PIN awaits confirmation
                activity.pinInput?.let {
                    // When the PIN stops awaiting, the field returns to full alpha and the loop
                    // stops; a null field also stops it.
                    if (!activity.pinAwaiting) it.alpha = 1f
                    else { it.alpha = if (it.alpha > 0.6f) 0.3f else 1f; activity.handler.postDelayed(this, 400) }
                }
            }
        }
    }
}
