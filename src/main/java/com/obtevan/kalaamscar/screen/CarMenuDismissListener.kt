/*
 * On popup dismissal, cancels the pending closeLayoutMenu callback, drops the activity's menu
 * references and turns the anchor back to 0 degrees over 150 ms.
 */
package com.obtevan.kalaamscar.screen

import android.view.View
import android.widget.PopupWindow

class CarMenuDismissListener(
    private val activity: CarActivity,
    private val anchor: View
) : PopupWindow.OnDismissListener {

    override fun onDismiss() {
        activity.handler.removeCallbacks(activity.closeLayoutMenu)
        activity.layoutMenu = null
        activity.menuPlay = null
        anchor.animate().rotation(0f).setDuration(150).start()
    }
}
