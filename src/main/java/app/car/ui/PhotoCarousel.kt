/*
 * Shows a photo slideshow inside the host FrameLayout, stacking an optional gradient-and-logo
 * overlay, two image slides and a message view. applyStatus reads count, version and interval from
 * a status JSON and restarts from the first photo when the photo set changes while running.
 * loadNext picks the next index, resolves a gateway and PIN from the source finder unless a
 * listener is set, and starts a FetchTask on a new thread. The loading flag blocks overlapping
 * fetches, and retries are scheduled by posting advanceTask on the main-looper handler.
 */
package app.car.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.car.internal.FetchTask
import app.worker.AdvanceTask
import com.obtevan.kalaamscar.R
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class PhotoCarousel(root: FrameLayout, val source: () -> PhoneLinkFinder?, var listener: Callback2? = null, attachOverlay: Boolean = true) : OverlayController(root) {
    val handler = Handler(Looper.getMainLooper())
    val slides = arrayOf(
        ImageView(root.context).apply { scaleType = ImageView.ScaleType.FIT_CENTER; alpha = 0f },
        ImageView(root.context).apply { scaleType = ImageView.ScaleType.FIT_CENTER; alpha = 0f },
    )
    val message = TextView(root.context).apply {
        setTextColor(0xFF8E9AA3.toInt()); textSize = 18f
        gravity = Gravity.CENTER
        val pad = (32 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
    }
    val overlay: FrameLayout = FrameLayout(root.context).apply {
        background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(0xFF0E4A44.toInt(), 0xFF082A2C.toInt(), 0xFF04090D.toInt())
        )
        // The logo is 60% of the screen width, e.g. 648 px on a 1080 px display; adjustViewBounds
        // lets its height follow the image.
        addView(ImageView(root.context).apply {
            setImageResource(R.drawable.ic_brand_logo)
            scaleType = ImageView.ScaleType.FIT_CENTER
            adjustViewBounds = true
        }, FrameLayout.LayoutParams(
            (root.resources.displayMetrics.widthPixels * 0.6f).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ))
    }

    /**
     * Child order sets drawing order: overlay at the back, then slides[0] and slides[1], and the
     * message added last so it draws on top.
     */
    init {
        placeholder = overlay
        if (attachOverlay) root.addView(overlay, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        root.addView(slides[0], if (attachOverlay) 1 else 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        root.addView(slides[1], (if (attachOverlay) 1 else 0) + 1, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        root.addView(message, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    val advanceTask = AdvanceTask(6, this)
    var running = false

    /**
     * Starts at -1 so a first status with version 0 counts as changed.
     */
    var version = -1

    var photoCount = 0

    /**
     * -1 means nothing shown yet, so the next index is (-1 + 1) % count = 0.
     */
    var index = -1

    var intervalMs = 8000L

    var activeSlide = 0

    var paused = false

    /**
     * The names CarPaneAction codes 27 and 28 use for paused and running. The setter gets its own
     * JVM name, since setPaused is already paused's.
     */
    var isPaused: Boolean
        get() = paused
        @JvmName("setIsPaused") set(value) { paused = value }
    val isRunning: Boolean
        get() = running

    /**
     * The call CarPaneAction code 26 makes: the source is any function that gives the finder, and
     * defaults is the mask of the generated defaults constructor (4 = listener, 8 = attachOverlay
     * left at their defaults), so 12 gives no listener and the overlay attached.
     */
    constructor(root: FrameLayout, source: Function0<*>, listener: Callback2?, defaults: Int) :
        this(root, { source.invoke() as PhoneLinkFinder? }, if ((defaults and 4) != 0) null else listener, true)

    fun applyStatus(status: JSONObject?) {
        val count = status?.optInt("count", 0) ?: 0
        val ver = status?.optInt("version", 0) ?: 0
        // Interval is in seconds with a floor of 2: a status interval of 1 gives 2000 ms, and a
        // missing status gives 8000 ms.
        intervalMs = maxOf(2, status?.optInt("interval", 8) ?: 8) * 1000L
        val changed = ver != version || count != photoCount
        photoCount = count
        version = ver
        if (count == 0) {
            message.text = root.context.getString(R.string.error_photos_empty)
            message.visibility = View.VISIBLE
        } else {
            message.visibility = View.GONE
        }
        // Resetting index to -1 makes loadNext fetch photo 0 again.
        if (changed && running && photoCount > 0) {
            index = -1
            loadNext()
        }
    }

    var loading = false

    var firstFailureTime = 0L

    override fun loadNext() {
        handler.removeCallbacks(advanceTask)
        // loading stays true while a fetch is in flight, so overlapping calls return here.
        if (!running || photoCount == 0 || loading) return
        // While detached, loadNext retries every 2 s and calls stop once more than 60 s have
        // passed since the first detached attempt.
        if (!root.isAttachedToWindow) {
            val now = SystemClock.elapsedRealtime()
            if (firstFailureTime == 0L) firstFailureTime = now
            if (now - firstFailureTime > 60_000L) {
                stop(); return
            }
            handler.postDelayed(advanceTask, 2_000)
            return
        }
        firstFailureTime = 0L
        // While paused, keep the photo already shown
        if (paused && index >= 0) return
        // Wraps around: with 5 photos, index 4 gives next 0.
        val next = (index + 1) % photoCount
        // Before layout root.width is 0, so the screen width is used instead.
        val width = root.width.takeIf { it > 0 } ?: root.resources.displayMetrics.widthPixels
        val photoSource = listener
        val gateway = if (photoSource != null) null else source()?.gatewayUrl
        // With no listener and no gateway yet, it tries again in 3 s.
        if (photoSource == null && gateway == null) {
            handler.postDelayed(advanceTask, 3_000); return
        }
        val pin = source()?.savedPin().orEmpty()
        loading = true
        Thread(FetchTask(photoSource, next, width, this, gateway ?: "", pin)).start()
    }

    fun start() {
        if (running) return
        running = true
        if (photoCount > 0) loadNext()
    }

    fun stop() {
        running = false
        handler.removeCallbacks(advanceTask)
    }

    companion object {
        @JvmStatic
        fun fetchBitmap(url: String, pin: String): Bitmap? {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 5_000; readTimeout = 20_000
                if (pin.isNotEmpty()) setRequestProperty("X-Pin", pin)
            }
            try {
                if (conn.responseCode !in 200..299) return null
                val bytes = conn.inputStream.use { it.readBytes() }
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            } finally {
                // Runs on every path, including the early null return and thrown exceptions.
                conn.disconnect()
            }
        }
    }
}
