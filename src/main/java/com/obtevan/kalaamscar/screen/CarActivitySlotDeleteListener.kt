package com.obtevan.kalaamscar.screen

import android.content.DialogInterface
import android.graphics.Bitmap
import android.view.ViewGroup
import android.widget.FrameLayout

import java.io.File

// Deletes the image stored for one slide slot.
internal class CarActivitySlotDeleteListener(
    private val slot: Int,
    private val group: ViewGroup,
    private val layout: FrameLayout,
    private val activity: CarActivity,
    private val notes: ArrayList<*>,
    private val images: ArrayList<*>,
    private val thumbs: Array<Bitmap>,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // delete() returns false rather than throwing when the file is absent, so the slot reloads
        // either way.
        File(File(activity.filesDir, "startshow"), "slot$slot.jpg").delete()
        // Reload this slot now that its image is gone
        CarActivity.showSlideSettingsLoad(slot, group, layout, activity, notes, images, thumbs)
    }
}
