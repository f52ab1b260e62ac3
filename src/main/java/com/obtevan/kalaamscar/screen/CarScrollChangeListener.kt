package com.obtevan.kalaamscar.screen

import android.view.View

// Scrolling keeps the tiles panel open for another 20 s.
class CarScrollChangeListener(
    private val activity: CarActivity
) : View.OnScrollChangeListener {

    override fun onScrollChange(v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        // Removing first keeps a single hide pending. Otherwise each scroll event would queue
        // another one.
        activity.handler.removeCallbacks(activity.hideTiles)
        activity.handler.postDelayed(activity.hideTiles, 20000)
    }
}
