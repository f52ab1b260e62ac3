package com.obtevan.kalaamscar.screen

import android.view.View
import org.json.JSONObject

// Sends the tapped tile to the server and closes the tiles panel.
class CarTileClickListener(
    private val service: ScreenService,
    private val tileValue: Int,
    private val activity: CarActivity
) : View.OnClickListener {

    override fun onClick(v: View?) {
        service.send("/cmd", JSONObject().put("action", "tile").put("value", tileValue))
        // The pending auto-hide is dropped because the panel closes right away.
        activity.handler.removeCallbacks(activity.hideTiles)
        activity.tilesPanel.visibility = View.GONE
    }
}
