/*
 * Handles two kinds of tap, chosen by type. Type 0 closes the start clock panel: it stops the live
 * layer, timers and photo show, records the layout, re-renders, then fades the panel out over 900
 * ms. Any other type sends an alert's action as a /cmd command and hides that alert row for ten
 * minutes. The constructor arguments are untyped and cast per branch, so callers must pass a
 * PhotoShow and two FrameLayouts for type 0, or two Strings for alerts.
 */
package com.obtevan.kalaamscar.screen

import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import org.json.JSONObject

class CarActivityClickListener(
    private val activity: CarActivity, private val pm: Any?, private val t: Any?,
    private val row: ViewGroup, private val type: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (type) {
            // close the start clock panel
            0 -> {
                pm as PhotoShow; t as FrameLayout; row as FrameLayout
                val kill = activity.liveStartLayer     // captured BEFORE stopLiveStart drops it
                activity.stopLiveStart(true)
                activity.handler.removeCallbacks(activity.closeStartClock)
                activity.startDot.hide()
                pm.running = false
                pm.handler.removeCallbacks(pm.advance)
                // An automatic close stores null. A manual close stores the service's current
                // layout ("both" by default), or an empty string when it is not connected.
                activity.bothSince = if (activity.closingByItself) null else
                    activity.service?.takeIf { it.connected }?.state?.optString("layout", "both") ?: ""  // self-close leaves the layout alone
                activity.closingByItself = false
                activity.startBar(false)
                activity.startClosing = true
                activity.render()
                activity.applyPanes()
                cancelTween(t)
                val fade = tween(t)
                fade.alpha(0f)
                fade.setDuration(900)
                // The views are hidden and the old layer emptied only once the fade ends, so the
                // panel stays visible while it fades.
                fade.end = {
                    t.visibility = View.GONE; row.visibility = View.GONE; kill?.removeAllViews()
                }
                fade.start()
            }
            // alert tapped → send its action, hide the banner, quiet it for 10 min
            else -> {
                activity.service?.send("/cmd", JSONObject().put("action", pm as String))
                // Suppresses the alert keyed by t until 600000 ms (10 min) past the current
                // elapsed time.
                activity.alertHidden[t as String] = SystemClock.elapsedRealtime() + 600000L
                row.visibility = View.GONE
            }
        }
    }
}
