package com.obtevan.kalaamscar.screen

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton

// Click listener for CarActivity pages; classId selects which action runs:
//   0: run the tap action, then refresh the play button's look
//   1: remove the page from its root and recycle its thumbnails
internal class CarActivityPageClickListener private constructor(
    private val owner: Any?,
    private val item: Any?,
    private val extra: Any?,
    private val classId: Int
) : View.OnClickListener {

    /**
     * thumbs is stored in item and page in extra. The removal branch casts them back in that
     * order.
     */
    constructor(root: ViewGroup, page: FrameLayout, thumbs: Array<Bitmap?>) : this(root, thumbs, page, 1)

    constructor(onLeft: () -> Unit, btn: ImageButton, onRight: () -> Unit) : this(onLeft, btn, onRight, 0)

    override fun onClick(view: View?) {
        when (classId) {
0 -> {
    // These unchecked casts hold only because each constructor pairs its arguments with the
    // matching classId.
    val onLeft = owner as () -> Unit
    val btn = item as ImageButton
    val onRight = extra as () -> Unit
    onLeft()
    CarActivity.cardPlayButtonLook(btn, onRight)
}
else -> {
    val root = owner as ViewGroup
    val page = extra as FrameLayout
    val thumbs = item as Array<Bitmap?>
    root.removeView(page)
    // The page is detached before its bitmaps are recycled. They must not be drawn afterwards.
    thumbs.forEach { it?.recycle() }
}
        }
    }

}
