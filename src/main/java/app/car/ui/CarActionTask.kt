/*
 * Builds and runs the car screen's small UI actions against one CarActivity: hiding and toggling
 * panels, forwarding taps to the left-side media buttons, creating overlay widgets and status
 * indicators, and handling callback results. One object can act as a zero-, one- or two-argument
 * function. The caller picks the invoke overload and the mode picks the branch inside it, so a
 * mode that an overload does not list falls to that overload's else branch. Button-forwarding
 * branches share the activity's handler and hide runnables, and always cancel a pending hide
 * before posting a fresh one. The slot-grid branch builds parallel lists and a bitmap array that
 * its listeners and the fill step share by slot index.
 */
package app.car.ui

import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.support.v4.media.session.b_2
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.obtevan.kalaamscar.R
import com.obtevan.kalaamscar.screen.CarActivity
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

// Car screen actions; the mode selects which action each invoke runs.
class CarActionTask : Lambda<Any?>, Function0<Any?>, Function1<Any?, Any?>, Function2<Any?, Any?, Any?> {
    /**
     * Branch selector read by all three invoke overloads; it is fixed at construction.
     */
    @JvmField
    val mode: Int

    /**
     * Activity whose views, handler and state every branch reads or changes.
     */
    @JvmField
    val activity: CarActivity

    /**
     * Defaults mode to 10, which no overload lists, so every overload runs its else branch for it;
     * 4 is the arity passed to Lambda.
     */
    constructor(activity: CarActivity) : super(4) {
        this.mode = 10
        this.activity = activity
    }

    /**
     * The constructors differ in the arity they pass to Lambda: 2 here, then 1 and 0 below.
     */
    constructor(activity: CarActivity, mode: Int) : super(2) {
        this.mode = mode
        this.activity = activity
    }

    constructor(activity: CarActivity, mode: Int, marker: Byte) : super(1) {
        this.mode = mode
        this.activity = activity
    }

    constructor(activity: CarActivity, mode: Int, flag: Boolean) : super(0) {
        this.mode = mode
        this.activity = activity
    }

    /**
     * Returns Unit for pure side effects, and otherwise the created or looked-up view or
     * indicator, which the caller receives.
     */
    override fun invoke(): Any? {
        val activity = this.activity
        when (mode) {
            2 -> {
                val indicator = activity.findViewById<View>(R.id.connection_dot)
                // Wraps the connection dot in a new StatusIndicator returned to the caller.
                return StatusIndicator(activity, indicator)
            }

            3 -> {
                val carActivity = activity
                // Modes 3 and 4 both only hide the panel.
                carActivity.setPanelVisible(false)
                return Unit
            }

            4 -> {
                val carActivity = activity
                carActivity.setPanelVisible(false)
                return Unit
            }

            6 -> {
                val carActivity = activity
                val button = carActivity.leftPrev
                // performClick runs the left previous button's own click listener, so this path
                // reuses that button's behaviour.
                button.performClick()
                val handler = carActivity.handler
                val hide = carActivity.hideRunnable
                // Cancelling before posting keeps at most one pending hide, so the panel hides 6 s
                // after the last press, not the first; presses at 0 s and 4 s hide it at 10 s.
                handler.removeCallbacks(hide)
                val autoHideMs = 6000L
                handler.postDelayed(hide, autoHideMs)
                return Unit
            }

            7 -> {
                val carActivity = activity
                val button = carActivity.leftPlayPause
                button.performClick()
                val handler = carActivity.handler
                val hide = carActivity.hideRunnable
                // Same restart as mode 6: the old hide is cancelled so only the newest 6 s
                // countdown remains.
                handler.removeCallbacks(hide)
                val autoHideMs = 6000L
                handler.postDelayed(hide, autoHideMs)
                return Unit
            }

            8 -> {
                val carActivity = activity
                val button = carActivity.leftNext
                button.performClick()
                val handler = carActivity.handler
                val hide = carActivity.hideRunnable
                handler.removeCallbacks(hide)
                val autoHideMs = 6000L
                handler.postDelayed(hide, autoHideMs)
                return Unit
            }

            9 -> {
                val carActivity = activity
                val view = carActivity.mirrorScroll
                // Both INVISIBLE and GONE count as hidden, so a call shows the mirror; only a
                // VISIBLE mirror gets hidden.
                val show = view.visibility != View.VISIBLE
                carActivity.setMirrorVisible(show)
                return Unit
            }

            11 -> {
                val indicator = activity.findViewById<View>(R.id.mirror_dot)
                return StatusIndicator(activity, indicator)
            }

            12 -> {
                val button = activity.findViewById<ImageView>(R.id.show_mirror)
                // Besides being wrapped, the button gets a ControlClickListener built with mode 12.
                button.setOnClickListener(ControlClickListener(activity, 12))
                return StatusIndicator(activity, button)
            }

            13 -> {
                val carActivity = activity
                // Sizes below are dp times density; at density 2.0 the button is 76 px square,
                // with an 8 px top margin and a 140 px right margin.
                val density = carActivity.resources.displayMetrics.density
                val button = TextView(carActivity)
                button.text = "✕"
                button.textSize = 18.0f
                button.gravity = Gravity.CENTER
                val whiteColor = -855638017
                button.setTextColor(whiteColor)
                val circle = GradientDrawable()
                val fillColor = 1293557542
                val strokeColor = 1308622847
                circle.shape = GradientDrawable.OVAL
                circle.setColor(fillColor)
                val strokePx = (density * 1).toInt()
                circle.setStroke(strokePx, strokeColor)
                button.background = circle
                button.contentDescription = "Dashboard"
                // Starts GONE, so it takes no space until its visibility is changed elsewhere.
                button.visibility = View.GONE
                button.setOnClickListener(ControlClickListener(carActivity, 13))
                val content = carActivity.content
                // The button joins the content's parent rather than content itself, so it sits
                // beside content as a sibling; the parent must be a ViewGroup or the cast throws.
                val root = content.parent as ViewGroup
                val bottomDock = 2131034258
                // Insert below the bottom dock if it is present, otherwise on top.
                val dock = carActivity.findViewById<View>(bottomDock)
                // indexOfChild gives -1 when the dock is missing or not a direct child, and that
                // selects childCount; with the dock at 3, the button goes in at 3 and the dock
                // shifts to 4, drawing above it.
                val areaIndex = root.indexOfChild(dock)
                val idx = if (areaIndex >= 0) areaIndex else root.childCount
                val sizePx = (density * 38).toInt()
                val marginTopPx = (density * 4).toInt()
                val marginRightPx = (density * 70).toInt()
                val lp = FrameLayout.LayoutParams(sizePx, sizePx, Gravity.TOP or Gravity.END)
                lp.topMargin = marginTopPx
                lp.rightMargin = marginRightPx
                root.addView(button, idx, lp)
                return button
            }

            else -> {
                // Default for mode 10 and any other unlisted mode: returns the content view.
                val view = activity.findViewById<View>(R.id.content)
                return view
            }
        }
    }

    /**
     * Every branch casts the argument to ImageButton, so any other argument throws
     * ClassCastException before the action runs.
     */
    override fun invoke(view: Any?): Any? {
        when (mode) {
            14 -> {
                view as ImageButton
                val carActivity = activity
                val handler = carActivity.handler
                val button = carActivity.leftPrev
                button.performClick()
                // This uses hideRunnableAlt, not hideRunnable, so cancelling here leaves the
                // countdown of modes 6 to 8 untouched.
                val hide = carActivity.hideRunnableAlt
                handler.removeCallbacks(hide)
                val autoHideMs = 6000L
                handler.postDelayed(hide, autoHideMs)
                return Unit
            }

            15 -> {
                view as ImageButton
                val carActivity = activity
                val handler = carActivity.handler
                val button = carActivity.leftNext
                button.performClick()
                // Same alternate countdown as mode 14: a fresh 6 s after this press.
                val hide = carActivity.hideRunnableAlt
                handler.removeCallbacks(hide)
                val autoHideMs = 6000L
                handler.postDelayed(hide, autoHideMs)
                return Unit
            }

            16 -> {
                view as ImageButton
                val carActivity = activity
                // Any open menu popup is closed before the full-screen slot grid covers the
                // screen.
                val popup = carActivity.menuPopup
                if (popup != null) {
                    popup.dismiss()
                }
                val density = carActivity.resources.displayMetrics.density
                val content = carActivity.content
                val root = content.parent as ViewGroup
                // Twelve slots in a 3 by 4 grid. The bitmap array and the thumbs and titles lists
                // are shared with each cell listener, the close and save buttons and renderSlideCell,
                // which all address a slot by the same index.
                val bitmaps = arrayOfNulls<Bitmap>(12)
                val thumbs = ArrayList<ImageView>()
                val titles = ArrayList<TextView>()
                val overlay = FrameLayout(carActivity)
                val black = -16777216
                overlay.setBackgroundColor(black)
                // Clickable, so taps on the black backdrop are consumed instead of reaching the
                // views underneath.
                overlay.isClickable = true
                val grid = LinearLayout(carActivity)
                grid.orientation = LinearLayout.VERTICAL
                val padPx = (2 * density).toInt()
                val rows = 3
                for (rowIndex in 0 until rows) {
                    val row = LinearLayout(carActivity)
                    // Height 0 with weight 1 splits the grid height equally among the three rows;
                    // cells do the same for width within a row.
                    val rowLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0)
                    rowLp.weight = 1.0f
                    grid.addView(row, rowLp)
                    val cols = 4
                    for (colIndex in 0 until cols) {
                        // Row-major slot index: row 2, column 1 gives 9, which the number label
                        // shows as 10.
                        val index = rowIndex * cols + colIndex
                        val thumb = ImageView(carActivity)
                        thumb.scaleType = ImageView.ScaleType.FIT_CENTER
                        val thumbBg = -15723496
                        thumb.setBackgroundColor(thumbBg)
                        val mark = TextView(carActivity)
                        mark.setTextColor(-1)
                        mark.textSize = 34.0f
                        mark.gravity = Gravity.CENTER
                        val num = TextView(carActivity)
                        num.text = (index + 1).toString()
                        num.setTextColor(-1)
                        num.textSize = 14.0f
                        val numBg = -1728053248
                        num.setBackgroundColor(numBg)
                        val numPadHPx = (8 * density).toInt()
                        val numPadVPx = padPx
                        num.setPadding(numPadHPx, numPadVPx, numPadHPx, numPadVPx)
                        thumbs.add(thumb)
                        // Adding in loop order keeps position i of both lists on slot i.
                        titles.add(mark)
                        val cell = FrameLayout(carActivity)
                        cell.setPadding(padPx, padPx, padPx, padPx)
                        val fillLp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                        cell.addView(thumb, fillLp)
                        val markLp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                        // The mark fills the cell above the thumbnail; the number label, added
                        // last, draws on top at the frame's default top-start corner.
                        cell.addView(mark, markLp)
                        val numLp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
                        cell.addView(num, numLp)
                        // The listener takes the lists while they are still being filled, and
                        // holds all twelve entries by the time a tap can arrive.
                        val listener = SlotDialogClickListener(index, carActivity, density, titles, root, overlay, thumbs, bitmaps)
                        cell.setOnClickListener(listener)
                        val cellLp = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT)
                        cellLp.weight = 1.0f
                        row.addView(cell, cellLp)
                    }
                }
                val gridLp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                overlay.addView(grid, gridLp)
                val close = TextView(carActivity)
                close.text = "✕"
                close.setTextColor(-1)
                close.textSize = 20.0f
                close.gravity = Gravity.CENTER
                val bg = carActivity.closeBackground()
                close.background = bg
                val descRes = android.R.string.cancel
                close.contentDescription = carActivity.getString(descRes)
                close.setOnClickListener(ViewClickListener(root, overlay, bitmaps))
                // Close is 38 dp square, 6 dp from the top and right edges.
                val closeSizePx = (38 * density).toInt()
                val mLeftPx = (6 * density).toInt()
                val mTopPx = (6 * density).toInt()
                val closeLp = FrameLayout.LayoutParams(closeSizePx, closeSizePx, Gravity.TOP or Gravity.END)
                closeLp.topMargin = mTopPx
                closeLp.rightMargin = mLeftPx
                overlay.addView(close, closeLp)
                val saveBtn = TextView(carActivity)
                val textRes = 2131230858
                saveBtn.setText(textRes)
                saveBtn.setTextColor(-1)
                saveBtn.textSize = 16.0f
                saveBtn.gravity = Gravity.CENTER
                val btnBg = 2130968729
                saveBtn.setBackgroundResource(btnBg)
                val p16Px = (16 * density).toInt()
                saveBtn.setPadding(p16Px, 0, p16Px, 0)
                saveBtn.setOnClickListener(TextInputDialogListener(carActivity, density, root, titles, overlay, thumbs, bitmaps))
                val save = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, closeSizePx, Gravity.TOP or Gravity.END)
                save.topMargin = mTopPx
                // 52 dp is the 6 dp close margin plus the 38 dp close width plus an 8 dp gap, so
                // save sits just left of close, at the same top and height.
                save.rightMargin = (52 * density).toInt()
                overlay.addView(saveBtn, save)
                val contentLp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                // The overlay is added last to root, so it draws above the children added before
                // it.
                root.addView(overlay, contentLp)
                val count = 12
                // Thumbnails are filled only after the overlay is attached, once for each slot 0
                // to 11.
                for (slot in 0 until count) {
                    CarActivity.renderSlideCell(slot, root, overlay, carActivity, titles, thumbs, bitmaps)
                }
                return Unit
            }

            17 -> {
                view as ImageButton
                val carActivity = activity
                val popup = carActivity.menuPopup
                if (popup != null) {
                    popup.dismiss()
                }
                // The flag is set and the panel raised before refreshStatus, so the refresh runs
                // with the panel already marked visible.
                carActivity.connectPanelVisible = true
                val panel = carActivity.connectPanel
                panel.bringToFront()
                carActivity.refreshStatus()
                return Unit
            }

            else -> {
                // Default, including mode 10: play/pause through the left button, restarting the
                // alternate auto-hide.
                view as ImageButton
                val carActivity = activity
                val handler = carActivity.handler
                val button = carActivity.leftPlayPause
                button.performClick()
                val hide = carActivity.hideRunnableAlt
                handler.removeCallbacks(hide)
                val autoHideMs = 6000L
                handler.postDelayed(hide, autoHideMs)
                return Unit
            }
        }
    }

    /**
     * Argument types depend on the mode, and a wrong type fails its cast.
     */
    override fun invoke(first: Any?, second: Any?): Any? {
        when (mode) {
            0 -> {
                // First is nullable JSON text and second a fallback message; invalid JSON is
                // caught and treated as no JSON, so the fallback still shows.
                val text = first as String?
                var message = second as String?
                val json = if (text != null) {
                    try {
                        JSONObject(text)
                    } catch (e: Exception) {
                        null
                    }
                } else {
                    null
                }
                // A non-blank "note" in the response replaces the given message.
                if (json != null) {
                    val note: String? = json.optString("note")
                    if (note != null) {
                        if (!note.isBlank()) {
                            message = note
                        }
                    }
                }
                // With the note Saved and the message Done, the toast says Saved; a blank note or
                // unparsable text gives Done; a null or blank message with no note shows nothing.
                if (message != null && !message.isBlank()) {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                }
                return Unit
            }

            1 -> {
                // First is a slot number and second a size passed to the loader; casting to Number
                // accepts Int or Long callers.
                val num = (first as Number).toInt()
                val size = (second as Number).toInt()
                var bitmap: Bitmap? = null
                val service = activity.service
                if (service != null) {
                    val list = service.photoList
                    // photoList takes precedence and photoPaths is used only when it is empty;
                    // null is returned when there is no service or both are empty.
                    if (!list.isEmpty()) {
                        // Modulo wraps slot numbers past the end: slot 14 with 12 photos loads
                        // photo 2.
                        val downloadIndex = num % list.size
                        bitmap = ImageScraper.downloadBitmap(list[downloadIndex], size)
                    } else {
                        val thumbPaths = service.photoPaths
                        if (!thumbPaths.isEmpty()) {
                            val idx = num % thumbPaths.size
                            bitmap = b_2.decodeSlotPicture(service, thumbPaths[idx], size)
                        }
                    }
                }
                return bitmap
            }

            else -> {
                // Only a non-null second argument triggers the message; first is ignored here.
                if (second as String? != null) {
                    val carActivity = activity
                    carActivity.messageStart = 0L
                    val ephem = 2131230852
                    carActivity.messageText = carActivity.getString(ephem)
                    // The expiry is measured on the elapsedRealtime clock, which wall-clock
                    // changes do not move, so the text lasts about 5 s from this call.
                    carActivity.messageExpiry = SystemClock.elapsedRealtime() + 5000L
                    carActivity.refreshStatus()
                }
                return Unit
            }
        }
    }
}
