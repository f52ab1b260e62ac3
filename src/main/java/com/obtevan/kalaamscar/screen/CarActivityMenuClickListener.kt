package com.obtevan.kalaamscar.screen

import android.content.Context
import android.os.SystemClock
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

/**
 * type 0 saves a found phone (p1 activity, p2 PhoneLink.Found), 1 runs an action, 2 toggles the
 * OBD HUD, 3 runs a wrapped listener then shows the OBD log, and any other type passes p2 to the
 * p1 lambda.
 */
class CarActivityMenuClickListener(
    private val p1: Any?,
    private val p2: Any?, // Using Any? as it could be the Lambda or the Button
    private val type: Int
) : View.OnClickListener {

    /** Constructor wrapping another click listener */
    constructor(clickListener: View.OnClickListener, layout: CarActivity) : this(
        type = 3, // This matches the 'when (type)' block below
        p1 = layout,
        p2 = clickListener
    )
    /** Constructor for an action run on click */
    constructor(activity: CarActivity, act: Function0<*>) : this(
        type = 1,
        p1 = activity,
        p2 = act
    )

    /** Constructor for an action that takes the clicked button */
    constructor(
        lambda: Function1<ImageButton,*>,
        b: ImageButton
    ) : this(
        type = 4,

        p1 = lambda,
        p2 = b
    )
    override fun onClick(v: View) {
        when (type) {
            0 -> {
                val activity = p1 as CarActivity
                val f = p2 as PhoneLink.Found
                // Nothing happens while no service is bound.
                activity.service?.let { s ->
                    s.link.prefs.edit().putString("chosen", f.host).apply()
                    // The chosen host is saved first, then the old baseUrl is dropped and the
                    // service poked.
                    s.link.baseUrl = null
                    s.poke.offer(Unit)
                    activity.phonePickedAt = SystemClock.elapsedRealtime()
                    activity.showPhones(emptyList())
                    activity.openPinPad()
                }
            }
            1 -> {
                p1 as CarActivity
                // Records the time of each OBD button press before its action runs.
                p1.obdButtonsAt = SystemClock.elapsedRealtime()
                (p2 as Function0<*>).invoke()
            }
            2 -> {
                p1 as CarActivity
                p1.obdButtonsAt = SystemClock.elapsedRealtime()
                p1.obdHud = !p1.obdHud
                // Saved under "obdHud" in the "link" prefs so the toggle outlasts the activity.
                p1.getSharedPreferences("link", Context.MODE_PRIVATE).edit()
                    .putBoolean("obdHud", p1.obdHud).apply()
                CarActivity.showHud(p2 as TextView, p1)
                // Blanking obdTilesKey before render makes the tiles redraw.
                p1.obdTilesKey = ""
                p1.render()
            }
            3 -> {
                val clickListener = p2 as View.OnClickListener
                val activity = p1 as CarActivity
                // 1. Run the wrapped click first
                clickListener.onClick(v)

                // 2. Show the OBD log
                activity.service?.carObd?.showLog(activity)
            }

            else -> (p1 as Function1<ImageButton,*>)(p2 as ImageButton)
        }
    }
}
