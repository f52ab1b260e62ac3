/*
 * Draws an animated splash screen entirely on a Canvas and redraws itself every frame. All motion
 * comes from the uptime elapsed since the first onDraw, shaped by an easeOutCubic curve. The
 * fade-out starts either at the 2600 ms mark or on a touch release, whichever comes first. Once
 * the 450 ms fade finishes, the view removes itself from its parent ViewGroup and stops asking for
 * frames. The background shader is rebuilt in onSizeChanged so it always matches the current view
 * size.
 */
package com.obtevan.myandroidauto

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.mycarconnect.car.R
import kotlin.math.sin

/**
 * Fully code-drawn splash:
 *  • soft colour blobs drifting in the background
 *  • speed streaks trailing the car
 *  • the car picture gliding in from the left over a teal glow
 *  • the "myCarConnect" wordmark and sub-title fading/sliding up
 *  • a neon progress line drawing itself near the bottom
 * It starts fading out after 2.6 s, or when a touch is released, and removes
 * itself from its parent once fully faded.
 */
class SplashView(context: Context) : View(context) {

    /**
     * Pixels per dp, used to scale stroke widths, slide offsets and corner radii.
     */
    private val dp = resources.displayMetrics.density

    /**
     * Null if decoding throws; onDraw then skips the bitmap and sizes the car area with a 0.38
     * height-to-width ratio.
     */
    private val car: Bitmap? = try {
        BitmapFactory.decodeResource(resources, R.drawable.splash_car)
    } catch (_: Throwable) { null }

    private var background: RadialGradient? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val title = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
        letterSpacing = 0.02f
    }
    private val sub = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFC857.toInt()
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
        letterSpacing = 0.45f
    }
    /**
     * Shared by the car bitmap and the progress bar, so the car must be drawn before the bar
     * reuses it.
     */
    private val rect = RectF()
    private val subtitle = "Car"

    /**
     * Both timestamps use uptime milliseconds, and 0 means "not yet": startedAt is set on the
     * first frame, and leavingAt on the first dismissal.
     */
    private var startedAt = 0L
    private var leavingAt = 0L

    init {
        isClickable = true
        // Only the first ACTION_UP starts the fade, so later touches cannot restart it; returning
        // true consumes every touch event.
        setOnTouchListener { _, e -> if (e.action == MotionEvent.ACTION_UP && leavingAt == 0L) leavingAt = SystemClock.uptimeMillis(); true }
    }

    companion object {
        @Volatile var shown = false
        /**
         * Rises quickly and then flattens; for example, t = 0.5 gives 1 - 0.125 = 0.875.
         */
        private fun ease(t: Float) = 1f - (1f - t) * (1f - t) * (1f - t)  // easeOutCubic
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Centred at 42% of the height, which is the same vertical centre as the car.
        background = RadialGradient(
            w / 2f, h * 0.42f, maxOf(w, h) * 0.75f,
            intArrayOf(0xFF0E4A44.toInt(), 0xFF082A2C.toInt(), 0xFF04090D.toInt()),
            floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP
        )
    }

    /**
     * Paints a soft spot that fades from the given colour at the centre to the same RGB with zero
     * alpha at the edge; nothing is drawn for a non-positive radius or a fully transparent colour.
     */
    private fun light(c: Canvas, cx: Float, cy: Float, radius: Float, color: Int) {
        if (radius <= 0f || Color.alpha(color) == 0) return
        paint.shader = RadialGradient(cx, cy, radius, color, color and 0xFFFFFF, Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, radius, paint)
        paint.shader = null
    }

    override fun onDraw(c: Canvas) {
        val now = SystemClock.uptimeMillis()
        if (startedAt == 0L) startedAt = now
        val elapsed = (now - startedAt).toFloat()

        if (leavingAt == 0L && elapsed >= 2600f) leavingAt = now  // auto-dismiss
        // Example: 225 ms after leaving, fadeOut is 0.5, ease gives 0.875, and the view alpha is
        // 0.125.
        val fadeOut = if (leavingAt == 0L) 0f else ((now - leavingAt) / 450f).coerceIn(0f, 1f)
        if (fadeOut >= 1f) { (parent as? ViewGroup)?.removeView(this); return }
        alpha = 1f - ease(fadeOut)

        val w = width.toFloat(); val h = height.toFloat()
        val min = minOf(w, h)
        paint.shader = background
        c.drawRect(0f, 0f, w, h, paint)
        paint.shader = null

        // drifting ambient light blobs
        val t = elapsed / 1000f
        light(c, w * (0.22f + 0.06f * sin(t * 0.9f)), h * (0.28f + 0.05f * sin(t * 0.7f + 1f)),
            min * 0.55f, 0x3300E5A0)
        light(c, w * (0.8f + 0.05f * sin(t * 0.8f + 2f)), h * (0.7f + 0.06f * sin(t * 0.6f)),
            min * 0.6f, 0x2A1DE9B6)
        light(c, w * (0.65f + 0.07f * sin(t * 0.5f + 4f)), h * (0.18f + 0.04f * sin(t * 0.9f + 3f)),
            min * 0.4f, 0x1FFFC857)

        // car glides in from the left and settles
        val carW = if (h > w) w * 0.9f else minOf(w * 0.62f, min * 1.25f)
        // Keeps the bitmap's own aspect ratio so the picture is not stretched.
        val carH = car?.let { carW * it.height / it.width } ?: carW * 0.38f
        val enter = ease(((elapsed) / 900f).coerceIn(0f, 1f))
        // At enter = 0 the car starts 0.75 × width left of centre in landscape, or 0.12 × width in
        // portrait, where it also fades in.
        val carLeft = (w / 2f) - (carW / 2f) - (1f - enter) * (if (h > w) w * 0.12f else w * 0.75f)
        val carTop = h * 0.42f - carH / 2f

        // teal glow under the car
        light(c, w / 2f, carTop + carH * 0.93f, carW * 0.55f, Color.argb((90 * enter).toInt(), 0, 229, 160))

        // speed streaks trailing the car (slowing as the car settles)
        ring.strokeCap = Paint.Cap.ROUND
        for (i in 0..6) {
            val lane = carTop + carH * (0.18f + i * 0.11f)
            // The speed factor falls from 1.0 to 0.35 as the car settles. The i × 0.37 term
            // staggers the lanes, and % 1 wraps the travel. Example: at 900 ms, lane 0 gives p =
            // 0.35.
            val p = ((0.35f + (1f - enter) * 0.65f) * elapsed / 900f + i * 0.37f) % 1f  // 0 → 1 travel
            val len = carW * (0.25f + (i % 3) * 0.12f)
            val x = carLeft + carW * 0.08f - p * carW * 0.7f
            ring.strokeWidth = dp * (2f + (i % 2))
            // Ramps in over the first 300 ms and reaches at most alpha 160, fading out as p
            // approaches 1.
            val fade = (minOf(1f, elapsed / 300f) * ((1f - p) * 160)).toInt()
            // Every third streak (i % 3 == 2) is amber and the others are mint.
            ring.color = Color.argb(
                fade,
                if (i % 3 == 2) 255 else 128,
                if (i % 3 == 2) 200 else 255,
                if (i % 3 == 2) 87 else 216
            )
            c.drawLine(x - len, lane, x, lane, ring)
        }

        val carRect = rect
        if (car != null) {
            carRect.set(carLeft, carTop, carLeft + carW, carTop + carH)
            if (h > w) paint.alpha = (255 * enter).toInt()
            c.drawBitmap(car, null, carRect, paint)
            // Restored because the same paint is later used for the progress track and fill.
            paint.alpha = 255
        }

        // wordmark fades/slides up while the car comes in
        val wordIn = ease(((elapsed - 450f) / 700f).coerceIn(0f, 1f))
        title.textSize = min * (if (h > w) 0.11f else 0.085f)
        title.alpha = (255 * wordIn).toInt()
        // Starts 30 dp lower and slides up into place as wordIn reaches 1.
        val ty = carTop + carH + title.textSize * 1.25f + (1f - wordIn) * 30f * dp
        title.shader = LinearGradient(
            w / 2f - min * 0.3f, 0f, w / 2f + min * 0.3f, 0f,
            0xFFFFFFFF.toInt(), 0xFFB9F6CA.toInt(), Shader.TileMode.CLAMP
        )
        c.drawText("myCarConnect", w / 2f, ty, title)

        val subIn = ease(((elapsed - 750f) / 700f).coerceIn(0f, 1f))
        sub.textSize = min * (if (h > w) 0.048f else 0.038f)
        sub.alpha = (255 * subIn).toInt()
        c.drawText(subtitle.uppercase(), w / 2f + sub.textSize * 0.22f /*compensate letterSpacing*/,
            ty + sub.textSize * 2.1f + (1f - subIn) * 20f * dp, sub)

        // neon progress line, full when the fade-out starts
        val trackW = min * (if (h > w) 0.6f else 0.42f)
        val ry = if (h > w) h * 0.86f else h - min * 0.09f
        // Reaches 1 at 2600 ms, the same moment the automatic fade-out begins.
        val draw = (elapsed / 2600f).coerceIn(0f, 1f)
        paint.color = 0x22FFFFFF
        rect.set(w / 2f - trackW / 2, ry, w / 2f + trackW / 2, ry + 3f * dp)
        c.drawRoundRect(rect, 2f * dp, 2f * dp, paint)
        // The track's faint alpha would also scale the gradient, so the fill is drawn opaque.
        paint.color = 0xFFFFFFFF.toInt()
        paint.shader = LinearGradient(
            w / 2f - trackW / 2, 0f, w / 2f + trackW / 2, 0f,
            0xFF00E5A0.toInt(), 0xFFFFC857.toInt(), Shader.TileMode.CLAMP
        )
        rect.right = w / 2f - trackW / 2 + trackW * ease(draw)
        c.drawRoundRect(rect, 2f * dp, 2f * dp, paint)
        paint.shader = null
        // Reset so the next frame's background rect and bitmap are drawn with an opaque paint.
        paint.color = 0xFFFFFFFF.toInt()

        // Requests the next frame; the loop ends only through the early return after the view has
        // been removed.
        postInvalidateOnAnimation()
    }
}
