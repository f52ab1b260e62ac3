/*
 * Turning the switch on or off calls setWebShare, passes the link it returns to showWebShareShow
 * along with the note, QR view and factor, then fades the OBD buttons.
 */
package com.obtevan.kalaamscar.screen

import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

class CarWebShareListener(
    private val service: ScreenService,
    private val activity: CarActivity,
    private val shareNote: TextView,
    private val shareQr: ImageView,
    private val factor: Float

) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        val link = service.setWebShare(isChecked)
        CarActivity.showWebShareShow(service, shareNote, activity, shareQr, factor, link)
        activity.fadeObdButtons()
    }
}
