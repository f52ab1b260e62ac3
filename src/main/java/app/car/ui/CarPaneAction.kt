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
import obd.Prefs

import org.json.JSONObject

/**
 * Implements every function interface so one instance can be passed wherever a callback of any
 * arity is expected; each overload only runs the branches written for it.
 */
class CarPaneAction : Lambda<Any?>, Function0<Any?>, Function1<Any?, Any?>, Function2<Any?, Any?, Any?>, R0.b_2, Note {
    /**
     * Chooses the branch inside each invoke; codes are not range-checked, so an unlisted
     * zero-argument code falls through to the photos-pane wrapper.
     */
    val action: Int
    val activity: CarActivity

    /**
     * Arity 0, for the codes handled by invoke().
     */
    constructor(activity: CarActivity, i: Int) : super(0) {
        this.action = i
        this.activity = activity
    }

    /**
     * The byte parameter is never stored; it only picks this overload, which reports arity 2 for
     * code 17 and the JSON-result default.
     */
    constructor(activity: CarActivity, i: Int, binary: Byte) : super(2) {
        this.action = i
        this.activity = activity
    }

    /**
     * The boolean parameter is never stored; it only picks arity 1, used for codes 13 and 14.
     */
    constructor(activity: CarActivity, i: Int, unary: Boolean) : super(1) {
        this.action = i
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
                val linearLayout = LinearLayout(activity)
                linearLayout.setOrientation(LinearLayout.HORIZONTAL)
                linearLayout.setGravity(Gravity.CENTER_VERTICAL)
                // Sizes are dp values multiplied by density; at density 2.0 the left padding is 32
                // px and the other sides 16 px.
                linearLayout.setPadding(
                    (density * 16f).toInt(),
                    (density * 8f).toInt(),
                    (density * 8f).toInt(),
                    (density * 8f).toInt()
                )
                linearLayout.setElevation(density * 8f)
                linearLayout.setVisibility(View.GONE)
                val textView = TextView(activity)
                textView.setTextColor(-1)
                textView.setTextSize(17f)
                textView.setTypeface(Typeface.DEFAULT_BOLD)
                activity.alertTitle = textView
                linearLayout.addView(textView)
                val textView2 = TextView(activity)
                textView2.setTextColor(-16777216)
                textView2.setTextSize(16f)
                textView2.setTypeface(Typeface.DEFAULT_BOLD)
                val i = (density * 14f).toInt()
                val i2 = (density * 6f).toInt()
                textView2.setPadding(i, i2, i, i2)
                val gradientDrawable = GradientDrawable()
                gradientDrawable.setCornerRadius(density * 18f)
                gradientDrawable.setColor(-1)
                textView2.setBackground(gradientDrawable)
                activity.alertText = textView2
                // Both dimensions wrap content (-2), so the white pill sizes itself to its text,
                // with a 14 dp gap from the title.
                val layoutParams = LinearLayout.LayoutParams(-2, -2)
                layoutParams.leftMargin = i
                linearLayout.addView(textView2, layoutParams)
                val textView3 = TextView(activity)
                textView3.setText("✕")
                textView3.setTextSize(18f)
                textView3.setTextColor(-855638017)
                val i3 = (density * 4f).toInt()
                textView3.setPadding(i, i3, (density * 8f).toInt(), i3)
                textView3.setOnClickListener(ControlClickListener(activity, 11))
                linearLayout.addView(textView3)
                // The banner goes into the parent of activity.content rather than into content
                // itself, so it can float over it with frame gravity; if content has no parent,
                // the !! throws.
                val content = activity.content
                val parent = content.getParent() as ViewGroup?
                parent!!
                // A found child gives the insert position; indexOfChild returns -1 when the view
                // is not a direct child, and then the child count is used, so the banner is
                // appended last and draws above earlier siblings.
                val indexOfChild = parent.indexOfChild(linearLayout.findViewById<View>(2131034258))
                val count = if (indexOfChild >= 0) indexOfChild else null
                val i4 = count ?: parent.getChildCount()
                val layoutParams2 = FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.CENTER_HORIZONTAL)
                // Centred at the top, 54 dp below the parent's top edge.
                layoutParams2.topMargin = (density * 54f).toInt()
                parent.addView(linearLayout, i4, layoutParams2)
                linearLayout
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
                val screenService = activity.service
                if (screenService != null) {
                    val audioController = screenService.audioState
                    if (audioController != null) {
                        val refreshAction = CarPaneAction(activity, 2)
                        // Checked flags follow PID-table order, each true when that PID's id is
                        // among the paired ids; for example, pids [a, b, c] with paired [c] give
                        // [false, false, true].
                        val allPids = com.obtevan.myandroidauto.obd.ObdParams.ALL
                        val paired = Prefs.pairedIds(activity)
                        // A mutable copy of the paired ids shared by the choice listener and the
                        // OK listener, so ticks change this list and OK receives the edited list.
                        val arrayList = java.util.ArrayList<Any>(paired)
                        val arrayList2 =
                            java.util.ArrayList<Boolean>(allPids.size)
                        val it = allPids.iterator()
                        while (it.hasNext()) {
                            arrayList2.add(
                                arrayList.contains(
                                    it.next().id
                                )
                            )
                        }
                        // setMultiChoiceItems needs a primitive BooleanArray, and the same array
                        // goes to ChoiceListener, so both see one checked state.
                        val zArr = BooleanArray(arrayList2.size)
                        val it2 = arrayList2.iterator()
                        var i = 0
                        while (it2.hasNext()) {
                            zArr[i] = it2.next()
                            i++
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
                                }.toTypedArray(), zArr,
                                ChoiceListener(allPids, arrayList, zArr)
                            )
                            .setPositiveButton(
                                android.R.string.ok,
                                DialogClickListener(activity, arrayList, refreshAction, 2)
                            )
                            .setNegativeButton(android.R.string.cancel, null)
                            .setNeutralButton(
                                R.string.alert_log_button,
                                LogDialogListener(audioController, activity, refreshAction)
                            ).show()
                    }
                }
                Unit
            }

            // Opens the device picker only when both the service and its audio state exist.
            4 -> {
                val screenService2 = activity.service
                if (screenService2 != null) {
                    val audioController2 = screenService2.audioState
                    if (audioController2 != null) {
                        audioController2.showDevicePicker(activity)
                    }
                }
                Unit
            }

            5 -> activity.findViewById<FrameLayout>(R.id.alert)
            // False when there is no player; otherwise reports whether it is playing. Code 8 hands
            // this to wrapPane.
            6 -> {
                val audioPlayer = activity.audioPlayer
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
                val fragmentLock = FrameLayout(activity)
                fragmentLock.setBackgroundColor(-16052462)
                fragmentLock.setVisibility(View.GONE)
                val frameLayout = fragmentLock
                frameLayout.addView(activity.statusBar(), FrameLayout.LayoutParams(-1, -1))
                activity.content.addView(frameLayout, LinearLayout.LayoutParams(-1, 0, 1.0f))
                frameLayout
            }

            // Only constructs the gauge; the caller decides where it is placed.
            10 -> CompassGauge(activity)
            11 -> {
                // Builds a hidden 38 dp square settings button at the top end of the content's
                // parent, 3 dp from the top and 52 dp from the end. It uses the same
                // insert-or-append rule as code 0.
                val activityResources2 = activity.getResources()
                val displayMetrics2 = activityResources2.getDisplayMetrics()
                val density2 = displayMetrics2.density
                activity.findViewById<View>(R.id.mirror_status)
                val imageButton = ImageButton(activity)
                imageButton.setImageResource(R.drawable.ic_settings)
                imageButton.setContentDescription("Pause the layout slideshow")
                val i5 = (density2 * 8f).toInt()
                imageButton.setPadding(i5, i5, i5, i5)
                imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER)
                imageButton.setVisibility(View.GONE)
                // The listener gets the button itself and mode 0; code 23 builds the same kind of
                // button with mode 1.
                imageButton.setOnClickListener(ToggleClickListener(activity, imageButton, 0))
                imageButton.setBackground(activity.rippleBackground())
                val content2 = activity.content
                val parent2 = content2.getParent() as ViewGroup?
                parent2!!
                val indexOfChild2 = parent2.indexOfChild(imageButton.findViewById<View>(2131034258))
                val indexValue = if (indexOfChild2 >= 0) indexOfChild2 else null
                val indexValue2 = indexValue ?: parent2.getChildCount()
                val i6 = (density2 * 38f).toInt()
                val layoutParams3 = FrameLayout.LayoutParams(i6, i6, Gravity.TOP or Gravity.END)
                layoutParams3.topMargin = (density2 * 3f).toInt()
                layoutParams3.rightMargin = (density2 * 52f).toInt()
                parent2.addView(imageButton, indexValue2, layoutParams3)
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
                    val content3 = activity.content
                    val parent3 = content3.getParent() as ViewGroup?
                    parent3!!
                    // The 44 dp top margin keeps the tiles and frame below the strip, which is
                    // given exactly that height at the top.
                    val i7 =
                        (activity.getResources().getDisplayMetrics().density * 44f).toInt()
                    val index3 = parent3.indexOfChild(activity.content) + 1
                    val layoutParams3 = FrameLayout.LayoutParams(-1, -1)
                    layoutParams3.topMargin = i7
                    parent3.addView(this, index3, layoutParams3)
                    val tileFrame = frame
                    val indexOfChild3 = parent3.indexOfChild(this) + 1
                    val layoutParams4 = FrameLayout.LayoutParams(-1, -1)
                    layoutParams4.topMargin = i7
                    parent3.addView(tileFrame, indexOfChild3, layoutParams4)
                    // The strip is detached from any current parent first, because a view can have
                    // only one parent and addView would throw otherwise.
                    val parent4 = activity.obdStrip().getParent() as? ViewGroup
                    if (parent4 != null) {
                        parent4.removeView(activity.obdStrip())
                    }
                    parent3.addView(
                        activity.obdStrip(),
                        parent3.indexOfChild(frame) + 1,
                        FrameLayout.LayoutParams(-1, i7, Gravity.TOP)
                    )
                }
            }

            16 -> {
                // A hidden pill label with a GPS icon, centred in the map pane; padding is 10 dp
                // vertically and twice that horizontally, so 20 and 40 px at density 2.
                val textView7 = TextView(activity)
                textView7.setTextColor(-1)
                val activityResources7 = activity.getResources()
                val displayMetrics7 = activityResources7.getDisplayMetrics()
                val density7 = displayMetrics7.density
                val textView8 = textView7
                textView8.setTextSize(15f)
                textView8.setGravity(Gravity.CENTER)
                val i15 = (density7 * 10f).toInt()
                val i16 = i15 * 2
                textView8.setPadding(i16, i15, i16, i15)
                val gradientDrawable5 = GradientDrawable()
                gradientDrawable5.setCornerRadius(density7 * 30f)
                gradientDrawable5.setColor(-870703322)
                textView8.setBackground(gradientDrawable5)
                textView8.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_gps_fixed, 0, 0, 0)
                textView8.setCompoundDrawablePadding(i15)
                textView8.setVisibility(View.GONE)
                (activity.mapPane as ViewGroup).addView(
                    textView7,
                    FrameLayout.LayoutParams(-2, -2, Gravity.CENTER)
                )
                textView7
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
                val imageButton2 = ImageButton(activity)
                imageButton2.setImageResource(R.drawable.ic_settings)
                imageButton2.setContentDescription("Pause the OBD readings")
                imageButton2.setScaleType(ImageView.ScaleType.FIT_CENTER)
                val i11 = (density * 18f).toInt()
                imageButton2.setPadding(i11, i11, i11, i11)
                imageButton2.setBackground(activity.rippleBackground())
                imageButton2.setVisibility(View.GONE)
                imageButton2.setOnClickListener(ToggleClickListener(activity, imageButton2, 1))
                val obdPane2 = activity.obdPane() as ViewGroup
                val i12 = (density * 84f).toInt()
                val i13 = (density * 20f).toInt()
                obdPane2.addView(imageButton2, FrameLayout.LayoutParams(i12, i12, Gravity.BOTTOM or Gravity.END).apply { rightMargin = i13; bottomMargin = i13 })
                imageButton2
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
                val screenService3 = activity.service
                if (screenService3 != null) screenService3.phoneState else null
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
    override fun invoke(obj: Any?): Any? {
        return when (action) {
            13 -> {
                val pane = obj as View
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
                val pane = obj as View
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
    override fun invoke(obj: Any?, obj2: Any?): Any? {
        return when (action) {
            17 -> {
                // The first argument is a downloaded file and the second an error. A null file
                // shows the error's message, or the default failure text when there is none, as a
                // long toast and stops.
                val file = obj as File?
                val th = obj2 as Throwable?
                if (file == null) {
                    var message = th?.message
                    if (message == null) {
                        message = activity.getString(R.string.alert_update_failed)
                    }
                    Toast.makeText(activity, message, 1).show()
                    return Unit
                }
                // The file is exposed through a FileProvider content URI with a read grant, so the
                // installer opened by the view intent can read the package.
                val uri = FileProvider.getUriForFile(activity, "com.mycarconnect.car.updates", file)
                val addFlags = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // If starting the activity throws, for example because nothing handles the intent,
                // the user gets the failure toast instead of a crash.
                try {
                    activity.startActivity(addFlags)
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
                val str = obj as String?
                val jsonObject = if (str != null) {
                    try {
                        JSONObject(str)
                    } catch (e: Exception) {
                        null
                    }
                } else null
                val str2 = if (jsonObject != null) {
                    if (jsonObject.optBoolean("ok", true)) null else jsonObject.optString(
                        "error"
                    )
                } else null
                val elapsedRealtime = SystemClock.elapsedRealtime()
                // Shows errors at most once per 3 s and drops blank text. With lastErrorTime
                // 10000, an error at 12500 is dropped; at 13001 it is shown and the time updated.
                if (str2 == null || str2.isBlank() || elapsedRealtime - activity.lastErrorTime <= 3000L) {
                    return Unit
                }
                activity.lastErrorTime = elapsedRealtime
                activity.mirrorStatus.text = str2
                activity.mirrorStatus.visibility = View.VISIBLE
                // Posts a DispatchTask with code 12 after 3 s, the same span as the throttle
                // window.
                activity.handler.postDelayed(DispatchTask(activity, str2, 12), 3000)
                Unit
            }
        }
    }
}
