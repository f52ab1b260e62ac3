/*
 * Builds, finds and toggles parts of the car screen, and handles callbacks for it. The integer
 * action code picks what runs. The constructor used sets the arity reported to Lambda (0, 1 or 2),
 * and the matching invoke overload is the one that runs. Zero-argument codes build overlay views
 * and attach them around the activity's content, look up existing views, show dialogs or flip
 * pause state. One-argument codes turn a pane into a highlight colour or a selection. Two-argument
 * codes handle an update file or a JSON result. Many branches create new instances of this class
 * with other codes as callbacks, so the codes form a small web: 2 refreshes, 6 and 7 serve the
 * clock wrapper, 13 and 14 serve the tiles, and 25, 27 and 28 serve the photos.
 */
package app.car.ui

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.obtevan.kalaamscar.R
import com.obtevan.kalaamscar.screen.CarActivity

import java.io.File

import app.car.CompassGauge
import app.worker.DispatchTask
import kotlin.jvm.internal.Lambda
import obd.PidTable
import obd.ObdLink

import org.json.JSONObject

/**
 * Implements every function interface so one instance can be passed wherever a callback of any
 * arity is expected; each overload only runs the branches written for it.
 */
class CarPaneAction : Lambda<Any?>, Function0<Any?>, Function1<Any?, Any?>, Function2<Any?, Any?, Any?>, Note {
    /**
     * Chooses the branch inside each invoke; codes are not range-checked, so an unlisted
     * zero-argument code falls through to the photos-pane wrapper.
     */
    val action: Int
    val activity: CarActivity

    /**
     * Arity 0, for the codes handled by invoke().
     */
    constructor(activity: CarActivity, action: Int) : super(0) {
        this.action = action
        this.activity = activity
    }

    /**
     * The byte parameter is never stored; it only picks this overload, which reports arity 2 for
     * code 17 and the JSON-result default.
     */
    constructor(activity: CarActivity, action: Int, binary: Byte) : super(2) {
        this.action = action
        this.activity = activity
    }

    /**
     * The boolean parameter is never stored; it only picks arity 1, used for codes 13 and 14.
     */
    constructor(activity: CarActivity, action: Int, unary: Boolean) : super(1) {
        this.action = action
        this.activity = activity
    }

    /**
     * Note: the OBD dialogs call this after saving a choice; it runs invoke(), so an instance made
     * with code 2 refreshes the car screen.
     */
    override fun refresh() {
        invoke()
    }

    /**
     * Returns a built or found view, a Boolean, a drawable, Unit or null, depending on the code.
     */
    override fun invoke(): Any? {
        return when (action) {
            // Builds a hidden alert banner: a horizontal row with a bold title, a pill-shaped
            // message label and a close glyph. The title and message labels are stored on the
            // activity so other code can fill them in later.
            0 -> {
                val activityResources = activity.getResources()
                val displayMetrics = activityResources.getDisplayMetrics()
                val density = displayMetrics.density
                val banner = LinearLayout(activity)
                banner.setOrientation(LinearLayout.HORIZONTAL)
                banner.setGravity(Gravity.CENTER_VERTICAL)
                // Sizes are dp values multiplied by density; at density 2.0 the left padding is 32
                // px and the other sides 16 px.
                banner.setPadding(
                    (density * 16f).toInt(),
                    (density * 8f).toInt(),
                    (density * 8f).toInt(),
                    (density * 8f).toInt()
                )
                banner.setElevation(density * 8f)
                banner.setVisibility(View.GONE)
                val title = TextView(activity)
                title.setTextColor(-1)
                title.setTextSize(17f)
                title.setTypeface(Typeface.DEFAULT_BOLD)
                activity.alertTitle = title
                banner.addView(title)
                val message = TextView(activity)
                message.setTextColor(-16777216)
                message.setTextSize(16f)
                message.setTypeface(Typeface.DEFAULT_BOLD)
                val padH = (density * 14f).toInt()
                val padV = (density * 6f).toInt()
                message.setPadding(padH, padV, padH, padV)
                val pill = GradientDrawable()
                pill.setCornerRadius(density * 18f)
                pill.setColor(-1)
                message.setBackground(pill)
                activity.alertText = message
                // Both dimensions wrap content (-2), so the white pill sizes itself to its text,
                // with a 14 dp gap from the title.
                val messageParams = LinearLayout.LayoutParams(-2, -2)
                messageParams.leftMargin = padH
                banner.addView(message, messageParams)
                val close = TextView(activity)
                close.setText("✕")
                close.setTextSize(18f)
                close.setTextColor(-855638017)
                val closePadV = (density * 4f).toInt()
                close.setPadding(padH, closePadV, (density * 8f).toInt(), closePadV)
                close.setOnClickListener(ControlClickListener(activity, 11))
                banner.addView(close)
                // The banner goes into the parent of activity.content rather than into content
                // itself, so it can float over it with frame gravity; if content has no parent,
                // the !! throws.
                val content = activity.content
                val parent = content.getParent() as ViewGroup?
                parent!!
                // A found child gives the insert position; indexOfChild returns -1 when the view
                // is not a direct child, and then the child count is used, so the banner is
                // appended last and draws above earlier siblings.
                val dockIndex = parent.indexOfChild(banner.findViewById<View>(2131034258))
                val foundIndex = if (dockIndex >= 0) dockIndex else null
                val insertAt = foundIndex ?: parent.getChildCount()
                val bannerParams = FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.CENTER_HORIZONTAL)
                // Centred at the top, 54 dp below the parent's top edge.
                bannerParams.topMargin = (density * 54f).toInt()
                parent.addView(banner, insertAt, bannerParams)
                banner
            }

            1 -> {
                activity.openPanel()
                Unit
            }

            2 -> {
                // Clears the status text before refreshing; this code is the refresh callback
                // passed to the pairing dialog's buttons.
                activity.statusText = ""
                activity.refresh()
                Unit
            }

            // Shows the PID pairing dialog only when both the service and its audio state exist;
            // otherwise it does nothing and returns Unit.
            3 -> {
                val service = activity.service
                if (service != null) {
                    val obd = service.obdController
                    if (obd != null) {
                        val refreshAction = CarPaneAction(activity, 2)
                        // Checked flags follow PID-table order, each true when that PID's id is
                        // among the paired ids; for example, pids [a, b, c] with paired [c] give
                        // [false, false, true].
                        val allPids = com.obtevan.myandroidauto.obd.ObdParams.ALL
                        val paired = ObdLink.pairedIds(activity)
                        // A mutable copy of the paired ids shared by the choice listener and the
                        // OK listener, so ticks change this list and OK receives the edited list.
                        val pairedIds = java.util.ArrayList<Any>(paired)
                        val checkedList =
                            java.util.ArrayList<Boolean>(allPids.size)
                        val pidIt = allPids.iterator()
                        while (pidIt.hasNext()) {
                            checkedList.add(
                                pairedIds.contains(
                                    pidIt.next().id
                                )
                            )
                        }
                        // setMultiChoiceItems needs a primitive BooleanArray, and the same array
                        // goes to ChoiceListener, so both see one checked state.
                        val checked = BooleanArray(checkedList.size)
                        val checkedIt = checkedList.iterator()
                        var index = 0
                        while (checkedIt.hasNext()) {
                            checked[index] = checkedIt.next()
                            index++
                        }
                        // Cancel has no listener, so it discards ticks; the neutral button hands
                        // the audio state and the refresh callback to LogDialogListener.
                        AlertDialog.Builder(
                            activity,
                            android.R.style.Theme_DeviceDefault_Dialog_Alert
                        )
                            .setTitle(
                                activity.getString(
                                    R.string.alert_pair_title,
                                    8
                                )
                            )
                            .setMultiChoiceItems(
                                allPids.map { pid ->
                                    "${pid.name} (${pid.unit})"
                                }.toTypedArray(), checked,
                                ChoiceListener(allPids, pairedIds, checked)
                            )
                            .setPositiveButton(
                                android.R.string.ok,
                                DialogClickListener(activity, pairedIds, refreshAction, 2)
                            )
                            .setNegativeButton(android.R.string.cancel, null)
                            .setNeutralButton(
                                R.string.alert_log_button,
                                LogDialogListener(obd, activity, refreshAction)
                            ).show()
                    }
                }
                Unit
            }

            // Opens the device picker only when both the service and its audio state exist.
            4 -> {
                val service = activity.service
                if (service != null) {
                    val obd = service.obdController
                    if (obd != null) {
                        obd.showDevicePicker(activity)
                    }
                }
                Unit
            }

            5 -> activity.findViewById<FrameLayout>(R.id.alert)
            // False when there is no player; otherwise reports whether it is playing. Code 8 hands
            // this to wrapPane.
            6 -> {
                val audioPlayer = activity.clockView
                audioPlayer != null && audioPlayer.playing
            }

            7 -> {
                // Triggers the lock button's own click handler rather than repeating its logic
                // here.
                activity.findViewById<View>(R.id.lock_btn).performClick()
                Unit
            }

            8 -> {
                // Wraps the clock pane with code 6 and code 7 instances, the same pairing of check
                // and action that codes 27 and 28 give the photos wrapper.
                CarActivity.wrapPane(
                    activity,
                    activity.clockPane(),
                    CarPaneAction(activity, 6),
                    CarPaneAction(activity, 7)
                )
            }

            // Creates a hidden frame holding a full-size status bar and appends it to content with
            // height 0 and weight 1, so it takes the leftover vertical space.
            9 -> {
                val frame = FrameLayout(activity)
                frame.setBackgroundColor(-16052462)
                frame.setVisibility(View.GONE)
                frame.addView(activity.statusBar(), FrameLayout.LayoutParams(-1, -1))
                activity.content.addView(frame, LinearLayout.LayoutParams(-1, 0, 1.0f))
                frame
            }

            // Only constructs the gauge; the caller decides where it is placed.
            10 -> CompassGauge(activity)
            11 -> {
                // Builds a hidden 38 dp square settings button at the top end of the content's
                // parent, 3 dp from the top and 52 dp from the end. It uses the same
                // insert-or-append rule as code 0.
                val resources = activity.getResources()
                val displayMetrics = resources.getDisplayMetrics()
                val density = displayMetrics.density
                activity.findViewById<View>(R.id.mirror_status)
                val imageButton = ImageButton(activity)
                imageButton.setImageResource(R.drawable.ic_settings)
                imageButton.setContentDescription("Pause the layout slideshow")
                val padding = (density * 8f).toInt()
                imageButton.setPadding(padding, padding, padding, padding)
                imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER)
                imageButton.setVisibility(View.GONE)
                // The listener gets the button itself and mode 0; code 23 builds the same kind of
                // button with mode 1.
                imageButton.setOnClickListener(ToggleClickListener(activity, imageButton, 0))
                imageButton.setBackground(activity.rippleBackground())
                val content = activity.content
                val parent = content.getParent() as ViewGroup?
                parent!!
                val dockIndex = parent.indexOfChild(imageButton.findViewById<View>(2131034258))
                val foundIndex = if (dockIndex >= 0) dockIndex else null
                val insertAt = foundIndex ?: parent.getChildCount()
                val size = (density * 38f).toInt()
                val params = FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.END)
                params.topMargin = (density * 3f).toInt()
                params.rightMargin = (density * 52f).toInt()
                parent.addView(imageButton, insertAt, params)
                imageButton
            }

            12 -> {
                // A hidden plain view with the same dark background colour used by the tiles and
                // the lock frame.
                val view = View(activity)
                view.setBackgroundColor(-16052462)
                view.setVisibility(View.GONE)
                view
            }

            15 -> {
                // Builds the tile layout and stacks three siblings directly after content in its
                // parent: the tile layout, its frame, then the OBD strip. Each is inserted one
                // index after the previous one, so they keep that order and all draw above
                // content.
                TileLayout(activity).apply {
                    setVisibility(View.GONE)
                    frame.setVisibility(View.GONE)
                    // The frame is stored on the activity so other code can reach it.
                    activity.tileFrame = frame
                    // When that view is already showing, the frame becomes invisible rather than
                    // gone, so it still takes part in layout while hidden.
                    if (activity.findViewById<View>(2131034258).getVisibility() == View.VISIBLE)
                        frame.setVisibility(View.INVISIBLE)
                    setBackgroundColor(-16052462)
                    cornerColour = -16052462
                    // Arity-1 callbacks: code 13 gives a highlight colour for a pane, and code 14
                    // reaches the one-argument default branch that selects the pane.
                    highlight = CarPaneAction(activity, 13, false)
                    onSection = CarPaneAction(activity, 14, false)
                    val content = activity.content
                    val parent = content.getParent() as ViewGroup?
                    parent!!
                    // The 44 dp top margin keeps the tiles and frame below the strip, which is
                    // given exactly that height at the top.
                    val stripHeight =
                        (activity.getResources().getDisplayMetrics().density * 44f).toInt()
                    val tilesIndex = parent.indexOfChild(activity.content) + 1
                    val tilesParams = FrameLayout.LayoutParams(-1, -1)
                    tilesParams.topMargin = stripHeight
                    parent.addView(this, tilesIndex, tilesParams)
                    val tileFrame = frame
                    val frameIndex = parent.indexOfChild(this) + 1
                    val frameParams = FrameLayout.LayoutParams(-1, -1)
                    frameParams.topMargin = stripHeight
                    parent.addView(tileFrame, frameIndex, frameParams)
                    // The strip is detached from any current parent first, because a view can have
                    // only one parent and addView would throw otherwise.
                    val oldParent = activity.obdStrip().getParent() as? ViewGroup
                    if (oldParent != null) {
                        oldParent.removeView(activity.obdStrip())
                    }
                    parent.addView(
                        activity.obdStrip(),
                        parent.indexOfChild(frame) + 1,
                        FrameLayout.LayoutParams(-1, stripHeight, Gravity.TOP)
                    )
                }
            }

            16 -> {
                // A hidden pill label with a GPS icon, centred in the map pane; padding is 10 dp
                // vertically and twice that horizontally, so 20 and 40 px at density 2.
                val label = TextView(activity)
                label.setTextColor(-1)
                val resources = activity.getResources()
                val displayMetrics = resources.getDisplayMetrics()
                val density = displayMetrics.density
                label.setTextSize(15f)
                label.setGravity(Gravity.CENTER)
                val padV = (density * 10f).toInt()
                val padH = padV * 2
                label.setPadding(padH, padV, padH, padV)
                val pill = GradientDrawable()
                pill.setCornerRadius(density * 30f)
                pill.setColor(-870703322)
                label.setBackground(pill)
                label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_gps_fixed, 0, 0, 0)
                label.setCompoundDrawablePadding(padV)
                label.setVisibility(View.GONE)
                (activity.mapPane as ViewGroup).addView(
                    label,
                    FrameLayout.LayoutParams(-2, -2, Gravity.CENTER)
                )
                label
            }

            // Codes 19 to 22 only look up existing views by id and create nothing.
            19 -> activity.findViewById<ImageView>(R.id.obd_pane)
            20 -> activity.findViewById<LinearLayout>(R.id.obd_content)
            21 -> activity.findViewById<TextView>(R.id.alarm_flash)
            22 -> activity.findViewById<View>(R.id.obd_clock)
            23 -> {
                // Like code 11, but placed in the OBD pane: an 84 dp square at the bottom end with
                // 20 dp margins and 18 dp padding, also hidden at first.
                val density = activity.resources.displayMetrics.density
                val button = ImageButton(activity)
                button.setImageResource(R.drawable.ic_settings)
                button.setContentDescription("Pause the OBD readings")
                button.setScaleType(ImageView.ScaleType.FIT_CENTER)
                val padding = (density * 18f).toInt()
                button.setPadding(padding, padding, padding, padding)
                button.setBackground(activity.rippleBackground())
                button.setVisibility(View.GONE)
                button.setOnClickListener(ToggleClickListener(activity, button, 1))
                val obdPane = activity.obdPane() as ViewGroup
                val size = (density * 84f).toInt()
                val margin = (density * 20f).toInt()
                obdPane.addView(button, FrameLayout.LayoutParams(size, size, Gravity.BOTTOM or Gravity.END).apply { rightMargin = margin; bottomMargin = margin })
                button
            }

            24 -> {
                // mutate() gives this drawable its own state, so later tint or alpha changes do
                // not spread to other users of the same resource.
                val drawable = activity.getDrawable(2130968610)!!
                drawable.mutate()
            }

            25 -> {
                // Null while no service is bound; code 26 passes this code to the photo carousel
                // as a callback.
                val service = activity.service
                if (service != null) service.phoneLink else null
            }

            26 -> {
                // Builds the carousel over the photos panel, with code 25 as its callback.
                PhotoCarousel(
                    activity.findViewById<FrameLayout>(com.obtevan.kalaamscar.R.id.photos_panel),
                    CarPaneAction(activity, 25),
                    null,
                    12
                )
            }

            // True while the slideshow is not paused; code 28 flips that state.
            27 -> !activity.photos.isPaused

            28 -> {
                // Toggles pause. On resume of a running carousel, any pending advance is removed
                // before one is re-posted, so the next slide comes one second after resume and two
                // advances are never queued.
                val wasPaused = activity.photos.isPaused
                activity.photos.apply {
                    this.isPaused = !wasPaused
                    if (wasPaused && this.isRunning) {
                        handler.removeCallbacks(advanceTask)
                        handler.postDelayed(advanceTask, 1000L)
                    }
                }
                Unit
            }

            else -> activity.findViewById<View>(com.obtevan.kalaamscar.R.id.photos_panel)
                .let { some ->
                    some as ViewGroup
                    // Any other zero-argument code wraps the photos panel with codes 27 and 28;
                    // the cast throws if that view is not a ViewGroup.
                    CarActivity.wrapPane(
                        activity,
                        some,
                        CarPaneAction(activity, 27),
                        CarPaneAction(activity, 28)
                    )
                }
        }
    }

    /**
     * Handles the arity-1 codes; the argument must be a View, otherwise the cast throws.
     */
    override fun invoke(view: Any?): Any? {
        return when (action) {
            13 -> {
                val pane = view as View
                var highlight: Int? = null
                // No service, no state JSON, or any pane other than the OBD pane gives null,
                // meaning no highlight.
                val stateJson = activity.service?.stateJson
                if (stateJson != null && pane == activity.obdPane()) {
                    val tiles = stateJson.optJSONObject("obd")?.optJSONArray("tiles")
                    // Highlight the OBD pane when any tile reports a breached limit
                    if (tiles != null && (0 until tiles.length()).any {
                            tiles.optJSONObject(it)?.optBoolean("breached") == true
                        }
                    ) {
                        // Any tile with breached true sets the colour; for example, tiles
                        // [{breached:false},{breached:true}] return it, while missing obd or tiles
                        // keys return null.
                        highlight = -44462
                    }
                }
                highlight
            }

            else -> {
                // Matches the pane by identity in a fixed order, and the first match wins. The
                // photos panel is matched by id instead, and a pane matching nothing leaves the
                // selection unchanged.
                val pane = view as View
                if (pane == activity.mapPane) {
                    activity.selectPane("map")
                } else if (pane == activity.musicPane) {
                    activity.selectPane("music")
                } else if (pane == activity.obdPane()) {
                    activity.selectPane("obd")
                } else if (pane == activity.clockPane()) {
                    activity.selectPane("clock")
                } else if (pane == activity.compassHolder.value) {
                    activity.selectPane("compass")
                } else if (pane.getId() == R.id.photos_panel) {
                    activity.selectPane("photos")
                }
                Unit
            }
        }
    }

    /**
     * Handles the arity-2 callbacks; argument types are cast and are not checked.
     */
    override fun invoke(first: Any?, second: Any?): Any? {
        return when (action) {
            17 -> {
                // The first argument is a downloaded file and the second an error. A null file
                // shows the error's message, or the default failure text when there is none, as a
                // long toast and stops.
                val file = first as File?
                val error = second as Throwable?
                if (file == null) {
                    var message = error?.message
                    if (message == null) {
                        message = activity.getString(R.string.alert_update_failed)
                    }
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                    return Unit
                }
                // The file is exposed through a FileProvider content URI with a read grant, so the
                // installer opened by the view intent can read the package.
                val uri = FileProvider.getUriForFile(activity, "com.mycarconnect.car.updates", file)
                val intent = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // If starting the activity throws, for example because nothing handles the intent,
                // the user gets the failure toast instead of a crash.
                try {
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(activity,
                        R.string.alert_update_failed,
                        Toast.LENGTH_LONG
                    ).show()
                }
                Unit
            }

            else -> {
                // Parses a JSON result; null or unparsable text counts as no error, and ok
                // defaults to true, so a reply without an ok key counts as success.
                val text = first as String?
                val jsonObject = if (text != null) {
                    try {
                        JSONObject(text)
                    } catch (e: Exception) {
                        null
                    }
                } else null
                val errorText = if (jsonObject != null) {
                    if (jsonObject.optBoolean("ok", true)) null else jsonObject.optString(
                        "error"
                    )
                } else null
                val elapsedRealtime = SystemClock.elapsedRealtime()
                // Shows errors at most once per 3 s and drops blank text. With lastErrorTime
                // 10000, an error at 12500 is dropped; at 13001 it is shown and the time updated.
                if (errorText == null || errorText.isBlank() || elapsedRealtime - activity.lastErrorTime <= 3000L) {
                    return Unit
                }
                activity.lastErrorTime = elapsedRealtime
                activity.mirrorStatus.text = errorText
                activity.mirrorStatus.visibility = View.VISIBLE
                // Posts a DispatchTask with code 12 after 3 s, the same span as the throttle
                // window.
                activity.handler.postDelayed(DispatchTask(activity, errorText, 12), 3000)
                Unit
            }
        }
    }
}
