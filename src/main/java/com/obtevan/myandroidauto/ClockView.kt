/*
 * Draws one of eighteen clock faces on a black background, choosing the face from the design index
 * and reading the time from the device clock plus offsetMs, in zone or the default zone. While the
 * view is attached, a self-reposting tick invalidates it every 40 or 200 ms. onDraw then either
 * draws the current design directly or, for 700 ms after go(), blends the old and new designs
 * through offscreen layers with a cosine ease. Horizontal flings call go() with slide transitions,
 * and onDesignSwiped reports the new index. Every helper shares three Paint objects, one Rect and
 * the mono flag, so helpers set the paint properties they need before drawing and reset shader,
 * xfermode, alignment or mono where they change them.
 */
package com.obtevan.myandroidauto

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.format.DateFormat
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import com.obtevan.kalaamscar.screen.CarActivity
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * The clock canvas with eighteen designs. A horizontal swipe steps to the
 * next or previous design with an animated transition.
 */
class ClockView(context: CarActivity) : View(context) {

    /**
     * The order matches the design numbers in drawDesign: index 0 "Analog bars" is its else
     * branch, 7 is the colour digits and 17 the progress bars. There are 18 entries, matching the
     * modulo 18 in the design setter.
     */
    companion object {
        val NAMES = listOf(
            "Analog bars", "Digital square", "Analog wide",
            "Big digits", "Analog numbers", "Analog square", "Calendar",
            "Colour digits", "Neon rings", "Flip cards", "Words", "Sun arc",
            "Gradient", "Orbit", "Binary", "LED", "Dashboard", "Progress"
        )
        /** The design names, index by design number, as Java callers (UiTask) read them. */
        @JvmField val DESIGN_NAMES: List<String> = NAMES

        /** The Hijri date of a day as (year, month 1..12, day), by the tabular Islamic calendar: b_2.hijriDate. */
        fun hijriDate(c: Calendar): Triple<Int, Int, Int> =
            android.support.v4.media.session.b_2.hijriDate(c).let { Triple(it.first as Int, it.second as Int, it.third as Int) }

        /** Milliseconds added to the device clock before drawing. */
        @Volatile var offsetMs = 0L
        /** Time zone to show; null means the device default. */
        @Volatile var zone: TimeZone? = null
        @Volatile var slideMs = 5000L

        /**
         * Colours are ARGB literals converted with toInt(), because values above 0x7FFFFFFF are
         * Long literals in Kotlin; toInt() keeps the same 32 bits, alpha included.
         */
        val WHITE = 0xFFEEECF5.toInt()
        val LAVENDER = 0xFFC9C7D9.toInt()
        val RED = 0xFFFF3B30.toInt()
        val ORANGE = 0xFFFF9F0A.toInt()
        val YELLOW = 0xFFFFD60A.toInt()
        val PURPLE = 0xFF6E66FF.toInt()
        /** Neon ring palette. */
        val NEON_CYAN = 0xFF00E5FF.toInt()
        val NEON_PINK = 0xFFFF2D95.toInt()
        val NEON_LIME = 0xFFB4FF39.toInt()
        /** Sun colour, and the moon's for the night half. */
        val SUN = 0xFFFFB020.toInt()
        val MOON = 0xFF7FA8FF.toInt()

        /**
         * Read with the Hijri month minus one in calendar(), so hijriDate must return a month from
         * 1 to 12 or the lookup throws.
         */
        val ARABIC_MONTHS = listOf(
            "محرم", "صفر", "ربيع ا", "ربيع ٢", "جما ا", "جما ٢",
            "رجب", "شعبان", "رمضان", "شوال", "ذو القعدة", "ذو الحجة")

        /**
         * Design 7 cycles these colours by digit position with i % size. A four-digit time gets
         * one colour per digit, and a three-digit 12-hour time such as "907" uses the first three.
         */
        val DIGIT_COLOURS = intArrayOf(0xFFF49B5A.toInt(), 0xFF1060B0.toInt(), 0xFFE06C1E.toInt(), 0xFF1060B0.toInt())

        // LED 7-segment patterns — segments a b c d e f g for each digit
        val SEGMENTS = intArrayOf(
            0b1111110, 0b0110000, 0b1101101, 0b1111001, 0b0110011,
            0b1011011, 0b1011111, 0b1110000, 0b1111111, 0b1111011
        )

        /**
         * Used for secondary text: Sunday in the calendar, minor gauge ticks, labels and the
         * corner time in the words design.
         */
        val GREY = 0xFF8E8E93.toInt()
        /** Faint dial tick marks. */
        val TICK_FAINT = 0xFF6E6E73.toInt()

        /**
         * words() reads only indices 1 to 6: m / 5 for 5 to 30 minutes past, and (60 - m) / 5 for
         * 35 to 55, which gives 5 down to 1. Index 6, HALF, is reached only at 30 past.
         */
        val MINUTE_WORDS = listOf("", "FIVE", "TEN", "QUARTER", "TWENTY", "TWENTY-FIVE", "HALF")
        /** Hijri month names in English. */
        val HIJRI_EN = listOf("Muharram", "Safar", "Rabi al-Awwal", "Rabi al-Thani",
            "Jumada al-Ula", "Jumada al-Akhirah", "Rajab", "Shaban", "Ramadan",
            "Shawwal", "Dhu al-Qadah", "Dhu al-Hijjah")

        /** Colour wheel position i of n, starting at a hue of 200°. */
        private fun hue(i: Int, n: Int, s: Float, v: Float): Int =
            Color.HSVToColor(floatArrayOf((i.toFloat() / n * 360f + 200f) % 360f, s, v))
    }

    /**
     * Read from the system 12/24-hour setting once at construction. Assigning it does not
     * invalidate, so a change appears at the next tick, within 200 ms.
     */
    var use24h = DateFormat.is24HourFormat(context)

    /**
     * Receives every touch through onTouchEvent. Only its fling callback changes the design.
     */
    private val swipe = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true from onDown lets the detector keep following the gesture. Without it, the
        // fling that ends the gesture would not be reported.
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
            // A fling counts only when horizontal speed beats vertical speed. For example, vx =
            // -800 with vy = 1200 is ignored and returns false, so the event falls through to View
            // handling.
            if (e1 == null || abs(vx) < abs(vy)) return false
            // A leftward fling (negative vx) advances with transition 4, slide left; a rightward
            // one steps back with transition 5. At design 0, design - 1 is -1, which the setter
            // wraps to 17 through (v % 18 + 18) % 18.
            if (vx < 0) go(design + 1, 4) else go(design - 1, 5)
            return true
        }
    })

    /**
     * Invoked by go() with the already-wrapped index, whether go() was called by a fling or by
     * outside code.
     */
    var onDesignSwiped: ((Int) -> Unit)? = null

    // ── state ──────────────────────────────────────────────────
    var design = 0
        set(v) { field = (v % 18 + 18) % 18; invalidate() }

    /**
     * When true, the analog dials (designs 0, 2, 4, 5 and 6) set mono, so their ticks, numerals
     * and hands go through col() as greys. The date panels beside them keep their colours.
     */
    var white = false
        set(v) { field = v; invalidate() }
    /** Seconds move with millisecond precision instead of stepping. */
    var smooth = false
        set(v) { field = v; invalidate() }
    var hud = false
        set(v) { field = v; invalidate() }

    /** Starting or stopping the slideshow restarts its timer. */
    var playing = false
        set(v) { field = v; lastSlideAt = System.currentTimeMillis() }
    /**
     * Set to the current time whenever playing is assigned.
     */
    var lastSlideAt = 0L

    /** Wall-clock ms of the next alarm; shown only while it lies in the future. */
    var alarmAt = 0L
        set(v) { field = v; invalidate() }

    // ── paint ──────────────────────────────────────────────────
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.LEFT }
    /**
     * Stroke paint with round caps, shared by every ray, hand and arc. gauge() switches the cap to
     * BUTT for its colour band and restores ROUND afterwards.
     */
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    /**
     * Default FILL style. Designs 7 and 17 give it an xfermode or shader temporarily and clear it
     * before leaving.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Scratch bounds overwritten by every getTextBounds call in fitSize, centred and dateBlock, so
     * each reads it right after measuring.
     */
    private val bounds = Rect()
    /**
     * Typefaces are created once here and reused every frame.
     */
    private val bold = Typeface.create("sans-serif", Typeface.BOLD)
    private val semibold = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    private val condensed = Typeface.create("sans-serif-condensed", Typeface.BOLD)

    /**
     * The lit-segment colour of the LED design (15). It also tints the colon dots, the AM/PM mark
     * and the date there.
     */
    private val segOn = 0xFFFF7A1A.toInt()

    // ── shared geometry ──
    /** Distance from the centre to the edge of a box with half-sizes w × h, toward the angle. */
    private fun toBox(angle: Double, w: Float, h: Float): Float {
        // Works in the dial convention (0° = up, clockwise), where sin is the horizontal part and
        // cos the vertical part.
        val rad = Math.toRadians(angle)
        // The ray leaves the box through whichever side it reaches first, so the result is the
        // smaller of w / |sin| and h / |cos|. With w = h = r: 0° gives r, and 45° gives r / 0.707
        // ≈ 1.414r, the corner. sin and cos are never both zero, so the max is always positive.
        return 1f / maxOf(abs(sin(rad)).toFloat() / w, abs(cos(rad)).toFloat() / h)
    }

    /** While set, col() turns every colour into a grey of the same brightness. */
    private var mono = false
    /**
     * Uses the largest channel, the HSV value, as the grey level and keeps alpha. For example,
     * 0xFF6E6E73 becomes 0xFF737373, and any colour with a full channel, such as ORANGE, becomes
     * white.
     */
    private fun col(c: Int): Int {
        if (!mono) return c
        val m = maxOf(Color.red(c), Color.green(c), Color.blue(c))
        return Color.argb(Color.alpha(c), m, m, m)
    }
    /**
     * Draws a radial segment from inner to outer distance along a dial angle. At angle 90, dx = 1
     * and dy = 0, so the segment runs horizontally to the right of the centre.
     */
    private fun ray(canvas: Canvas, cx: Float, cy: Float, angle: Double, inner: Float, outer: Float, width: Float, color: Int) {
        val rad = Math.toRadians(angle)
        val dx = sin(rad).toFloat(); val dy = -cos(rad).toFloat() // angle 0 = up, cw positive
        line.color = col(color); line.strokeWidth = width
        canvas.drawLine(cx + dx * inner, cy + dy * inner, cx + dx * outer, cy + dy * outer, line)
    }

    /** Clock hand: a thin stem near the hub, then the full-width shaft. */
    private fun hand(canvas: Canvas, cx: Float, cy: Float, angle: Double, len: Float, width: Float, color: Int) {
        // The stem covers the first 18% of len at 40% of the width, and the shaft covers the rest.
        // For example, len 100 and width 10 give a 4 px line from 0 to 18, then a 10 px line from
        // 18 to 100.
        val rad = Math.toRadians(angle)
        val dx = sin(rad).toFloat(); val dy = -cos(rad).toFloat()
        line.color = col(color); line.strokeWidth = width * 0.4f
        canvas.drawLine(cx, cy, (cx + dx * len * 0.18f), (cy + dy * len * 0.18f), line)
        line.strokeWidth = width
        canvas.drawLine((cx + dx * len * 0.18f), (cy + dy * len * 0.18f), (cx + dx * len), (cy + dy * len), line)
    }

    /** Second hand: a thin line with a short tail and a ringed hub. */
    private fun secondHand(canvas: Canvas, cx: Float, cy: Float, angle: Double, len: Float, width: Float, color: Int) {
        val rad = Math.toRadians(angle)
        val dx = sin(rad).toFloat(); val dy = -cos(rad).toFloat()
        line.color = col(color); line.strokeWidth = width
        // The line starts 18% of len behind the hub, which gives the counterweight tail.
        canvas.drawLine(cx - dx * len * 0.18f, cy - dy * len * 0.18f, cx + dx * len, cy + dy * len, line)
        // A disc of radius 2.6 × width in the hand colour, then a black disc of 1.1 × width,
        // leaves a ring. The black disc bypasses col() because it is already grey.
        fill.color = col(color); canvas.drawCircle(cx, cy, width * 2.6f, fill)
        fill.color = 0xFF000000.toInt(); canvas.drawCircle(cx, cy, width * 1.1f, fill)
    }

    /** Hour, minute and second hands of an analog dial of radius r. */
    private fun hands(canvas: Canvas, day: Calendar, cx: Float, cy: Float, r: Float, color: Int) {
        // Fractional minutes include the seconds. At 10:15:30, minute = 15.5; the hour angle is
        // (15.5 / 60 + 10) × 30 = 307.75° and the minute angle is 15.5 × 6 = 93°. Calendar.HOUR
        // runs 0..11, so 12 o'clock maps to 0°.
        val minute = day.get(Calendar.SECOND) / 60.0 + day.get(Calendar.MINUTE)
        val hourDeg = (minute / 60.0 + day.get(Calendar.HOUR)) * 30
        // Hour and minute hands share one width, 6.5% of the radius. Only their lengths differ:
        // 52% and 86% of r.
        val w = r * 0.065f
        hand(canvas, cx, cy, hourDeg, r * 0.52f, w, 0xFFFF6B6B.toInt())
        hand(canvas, cx, cy, minute * 6, r * 0.86f, w, 0xFF64D2FF.toInt())
        // secondDeg adds milliseconds only when smooth is set, so the second hand sweeps or steps
        // to match.
        secondHand(canvas, cx, cy, secondDeg(day), r * 0.95f, r * 0.013f, color)
    }

    /**
     * Posting the tick on attach starts the redraw loop. Removing it on detach stops the loop,
     * because each run reposts itself only when it runs.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); post(tick) }
    override fun onDetachedFromWindow() { removeCallbacks(tick); super.onDetachedFromWindow() }

    private val tick = object : Runnable {
        // 40 ms when smooth (about 25 frames a second), otherwise 200 ms, so a stepping second
        // changes on screen within a fifth of a second.
        override fun run() { invalidate(); postDelayed(this, if (smooth) 40L else 200L) }
    }

    /** The slideshow tick (TickRunnable kind 0): posted while attached, like tick. */
    private val slideTick = TickRunnable(0, this).also { t ->
        addOnAttachStateChangeListener(object : OnAttachStateChangeListener {
            // Registered once in the initializer, so slideTick follows the same attach/detach life
            // as tick.
            override fun onViewAttachedToWindow(v: View) { post(t) }
            override fun onViewDetachedFromWindow(v: View) { removeCallbacks(t) }
        })
    }

    /** "9:07" or "09:07" depending on use24h. */
    private fun time(now: Calendar): String {
        // For a 12-hour clock, 0 becomes 12 and 13 becomes 1, giving "12:05" and "1:05". The
        // 24-hour form pads to "09:07". Locale.US keeps ASCII digits whatever the device locale
        // is.
        var h = now.get(Calendar.HOUR_OF_DAY)
        if (!use24h) { h %= 12; if (h == 0) h = 12 }
        return if (use24h) String.format(Locale.US, "%02d:%02d", h, now.get(Calendar.MINUTE))
        else String.format(Locale.US, "%d:%02d", h, now.get(Calendar.MINUTE))
    }

    /**
     * The upcoming alarm time as text, or null if there is none. A 12-hour
     * clock appends AM/PM, after a space when spaced is set.
     */
    private fun alarmText(spaced: Boolean): String? {
        // Compared against the device clock without offsetMs. A zero or past alarmAt yields null,
        // and callers then draw no icon or text.
        if (alarmAt <= System.currentTimeMillis()) return null
        // Built in the same zone as the dial, so the alarm prints in the shown time zone. The
        // value the calendar holds afterwards is alarmAt.
        val at = (zone?.let { Calendar.getInstance(it) } ?: Calendar.getInstance()).apply {
            timeInMillis = System.currentTimeMillis() + offsetMs; timeInMillis = alarmAt
        }
        val clock = time(at)
        if (use24h) return clock
        // AM or PM follows HOUR_OF_DAY, with 0..11 as AM. An alarm at 14:30 gives "2:30 PM" when
        // spaced and "2:30PM" otherwise.
        return clock + (if (spaced) " " else "") + if (at.get(Calendar.HOUR_OF_DAY) < 12) "AM" else "PM"
    }

    /** Alarm clock icon centred at (cx, cy): dial, hands, feet and two bells. */
    private fun alarmIcon(canvas: Canvas, cx: Float, cy: Float, size: Float, color: Int) {
        // Bell radius is 36% of size. The filled disc minus a black disc at 74% forms the dial
        // ring, and both sit 4% of size below cy.
        val bell = size * 0.36f
        fill.color = col(color); canvas.drawCircle(cx, cy + size * 0.04f, bell, fill)
        fill.color = 0xFF000000.toInt(); canvas.drawCircle(cx, cy + size * 0.04f, bell * 0.74f, fill)
        line.color = col(color); line.strokeWidth = size * 0.09f
        // Two hands from the dial centre, one straight up and one to the right, then two diagonal
        // feet below the dial and two bell discs at its upper corners.
        canvas.drawLine(cx, cy + size * 0.04f, cx, cy - bell * 0.45f, line)
        canvas.drawLine(cx, cy + size * 0.04f, cx + bell * 0.4f, cy + size * 0.04f, line)
        canvas.drawLine(cx - bell * 0.65f, cy + bell * 0.95f, cx - bell * 0.9f, cy + bell * 1.25f, line)
        canvas.drawLine(cx + bell * 0.65f, cy + bell * 0.95f, cx + bell * 0.9f, cy + bell * 1.25f, line)
        fill.color = col(color); canvas.drawCircle(cx - bell * 0.85f, cy - bell * 0.85f, bell * 0.32f, fill)
        canvas.drawCircle(cx + bell * 0.85f, cy - bell * 0.85f, bell * 0.32f, fill)
    }

    /**
     * Measures the text at 100 px and scales linearly. For example, if the text is 250 px wide and
     * 70 px tall at 100 px, maxW 500 allows 200 and maxH 84 allows 120, so the result is 120, the
     * size that meets both limits. Width is the advance from measureText and height is the ink box
     * from getTextBounds. Leaves the paint at 100 px with the given typeface and scale, so later
     * code sets its own size.
     */
    private fun fitSize(s: String, tf: Typeface, maxW: Float, maxH: Float, scaleX: Float): Float {
        text.typeface = tf; text.textSize = 100f; text.textScaleX = scaleX
        text.getTextBounds(s, 0, s.length, bounds)
        val wMeas = text.measureText(s).coerceAtLeast(1f)
        // The floor of 1 px keeps the divisions finite when the text measures zero wide or tall.
        val hMeas = bounds.height().toFloat().coerceAtLeast(1f)
        return minOf(maxW * 100f / wMeas, maxH * 100f / hMeas)
    }
    /**
     * Centres the ink, not the baseline, on cy. exactCenterY is negative for glyphs above the
     * baseline, so subtracting it moves the baseline down by half the ink height. align picks the
     * horizontal anchor at cx.
     */
    private fun centred(canvas: Canvas, s: String, cx: Float, cy: Float, size: Float, color: Int, tf: Typeface, scaleX: Float = 1f, align: Paint.Align = Paint.Align.CENTER) {
        text.typeface = tf; text.textSize = size; text.textScaleX = scaleX; text.color = col(color); text.textAlign = align
        text.getTextBounds(s, 0, s.length, bounds)
        canvas.drawText(s, cx, cy - bounds.exactCenterY(), text)
        // Restores LEFT because dateBlock draws with drawText directly and relies on left
        // alignment.
        text.textAlign = Paint.Align.LEFT
    }
    /** Fraction of the current minute; includes milliseconds when smooth. */
    private fun secFrac(c: Calendar) = (c.get(Calendar.SECOND) + if (smooth) c.get(Calendar.MILLISECOND) / 1000f else 0f) / 60f
    /**
     * Six degrees per second. With smooth on, 30.5 s gives 183°; without it, 30 s gives 180°.
     */
    private fun secondDeg(c: Calendar) = (c.get(Calendar.SECOND) + if (smooth) c.get(Calendar.MILLISECOND) / 1000.0 else 0.0) * 6.0

    /**
     * The detector sees every event first. When it does not consume one, View's default handling
     * runs.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean =
        swipe.onTouchEvent(ev) || super.onTouchEvent(ev)

    // ── transitions ────────────────────────────────────────────
    private var fromDesign = -1
    /**
     * Start time of the running transition. onDraw measures 700 ms from it.
     */
    private var transitionAt = 0L
    /**
     * Transition kind: 0 fade and zoom, 1 zoom through, 2 crossfade, 3 fade through black, 4 to 7
     * slides left, right, up and down.
     */
    private var transition = 0

    /** Switches to design d with the given transition and reports the new design. */
    fun go(d: Int, transition: Int) {
        // The old design is captured before the setter changes it. Calling go() during a
        // transition restarts the animation from the current design, and the earlier one is no
        // longer drawn.
        fromDesign = design
        this.transition = transition
        transitionAt = System.currentTimeMillis()
        // d may be out of range. The setter wraps it, so go(18, t) shows design 0 and go(-1, t)
        // shows 17.
        design = d
        onDesignSwiped?.invoke(design)
        // Requests the first animation frame. onDraw keeps requesting frames until progress
        // reaches 1.
        postInvalidateOnAnimation()
    }

    // ── designs ────────────────────────────────────────────────
    /** Round dial: numbered with minute ticks, or twelve coloured bars. */
    private fun analogRound(canvas: Canvas, day: Calendar, box: RectF, numbers: Boolean) {
        // The radius comes from the box width only. drawDesign always passes a square box here.
        val cx = box.centerX(); val cy = box.centerY(); val r = box.width() * 0.46f
        // mono follows white for the dial and hands, and is cleared at the end so the date panel
        // drawn next keeps its colours.
        mono = white
        if (numbers) {
            // Sixty ticks, 6° apart. Every fifth one starts further in (0.86r instead of 0.9r), is
            // thicker and takes the saturated hue of its hour.
            for (i in 0 until 60) {
                val major = i % 5 == 0
                ray(canvas, cx, cy, i * 6.0, (if (major) 0.86f else 0.9f) * r, 0.97f * r, (if (major) 0.035f else 0.022f) * r,
                    if (major) hue(i / 5, 12, 0.6f, 1f) else hue(i, 60, 0.35f, 0.75f))
            }
            for (n in 1..12) {
                val rad = Math.toRadians(n * 30.0)
                // Numerals sit at 70% of r. The hue index n % 12 gives 12 the same hue as the tick
                // at 0°.
                centred(canvas, n.toString(), sin(rad).toFloat() * r * 0.7f + cx, cy - cos(rad).toFloat() * r * 0.7f,
                    0.2f * r, hue(n % 12, 12, 0.6f, 1f), semibold)
            }
        } else {
            // Twelve thick bars from 0.74r to 0.96r replace the numerals and minute ticks.
            for (i in 0 until 12) ray(canvas, cx, cy, i * 30.0, r * 0.74f, r * 0.96f, r * 0.055f, hue(i, 12, 0.6f, 1f))
        }
        // The second hand is orange. The hour and minute hands keep their own fixed colours inside
        // hands().
        hands(canvas, day, cx, cy, r, ORANGE)
        mono = false
    }

    /** Square dial with ticks running along the box edge. */
    private fun analogSquare(canvas: Canvas, day: Calendar, box: RectF) {
        // Treats the box as a square of half-size r, so toBox makes every tick end at the square's
        // edge. At 45° that edge lies at about 1.414r.
        val cx = box.centerX(); val cy = box.centerY(); val r = box.width() * 0.47f
        mono = white
        for (i in 0 until 60) {
            val a = i * 6.0
            val edge = toBox(a, r, r)
            when {
                // Quarter-hour ticks (0, 15, 30, 45) start at 80% of the edge distance. Other hour
                // ticks start further in, at 68%, and minute ticks at 90%.
                i % 15 == 0 -> ray(canvas, cx, cy, a, 0.8f * edge, edge * 0.97f, r * 0.03f, hue(i / 5, 12, 0.6f, 1f))
                i % 5 == 0 -> ray(canvas, cx, cy, a, 0.68f * edge, edge * 0.97f, r * 0.03f, hue(i / 5, 12, 0.6f, 1f))
                else -> ray(canvas, cx, cy, a, 0.9f * edge, edge * 0.97f, r * 0.022f, hue(i, 60, 0.35f, 0.7f))
            }
        }
        // Only 12, 3, 6 and 9 are labelled, each at 62% of the edge distance in its direction.
        listOf(0 to "12", 3 to "3", 6 to "6", 9 to "9").forEach { (h, label) ->
            val a = h * 30.0
            val d = toBox(a, r, r) * 0.62f
            val rad = Math.toRadians(a)
            centred(canvas, label, sin(rad).toFloat() * d + cx, cy - cos(rad).toFloat() * d, r * 0.22f, hue(h, 12, 0.6f, 1f), semibold)
        }
        // Hands use 0.95r so the hour and minute hands stay inside the square's inscribed circle.
        hands(canvas, day, cx, cy, r * 0.95f, ORANGE)
        mono = false
    }

    /** Full-screen oval dial with the alarm on the left and the date on the right. */
    private fun analogWide(canvas: Canvas, day: Calendar, box: RectF) {
        // Half-sizes come separately from width and height, so the tick ring follows the whole
        // rectangle. toBox returns ry at 0° and rx at 90°.
        val cx = box.centerX(); val cy = box.centerY()
        val rx = box.width() * 0.46f; val ry = box.height() * 0.46f
        // The smaller half-size scales stroke widths, label sizes and inward tick lengths, so they
        // keep proportion on any aspect ratio.
        val m = minOf(rx, ry)
        mono = white
        for (i in 0 until 60) {
            val a = i * 6.0
            val edge = toBox(a, rx, ry)
            when {
                // Ticks at 3 and 9 o'clock reach 0.42m inward, further than 12 and 6, which reach
                // only 0.1m.
                i % 15 == 0 && (i == 15 || i == 45) -> ray(canvas, cx, cy, a, edge - 0.42f * m, edge, 0.02f * m, hue(i / 5, 12, 0.6f, 1f))
                i % 15 == 0 -> ray(canvas, cx, cy, a, edge - 0.1f * m, edge, 0.02f * m, hue(i / 5, 12, 0.6f, 1f))
                // Other hour ticks start at 60% of the edge distance, so on a wide box they are
                // long at the sides and short at top and bottom.
                i % 5 == 0 -> ray(canvas, cx, cy, a, edge * 0.6f, edge, 0.02f * m, hue(i / 5, 12, 0.6f, 1f))
                else -> ray(canvas, cx, cy, a, edge - 0.1f * m, edge, m * 0.012f, TICK_FAINT)
            }
        }
        listOf(0 to "12", 3 to "3", 6 to "6", 9 to "9").forEach { (h, label) ->
            val a = h * 30.0
            // 12 and 6 sit at 58% of the edge distance and 3 and 9 at 66%. The 1.35 horizontal
            // scale widens the glyphs.
            val d = toBox(a, rx, ry) * (if (h % 6 == 0) 0.58f else 0.66f)
            val rad = Math.toRadians(a)
            centred(canvas, label, sin(rad).toFloat() * d + cx, cy - cos(rad).toFloat() * d, 0.3f * m, hue(h, 12, 0.6f, 1f), semibold, 1.35f)
        }
        // Cleared before the alarm and date so they stay in colour, then set again for the hands.
        mono = false
        val sz = m * 0.13f
        // The alarm text is centred 29% of rx left of centre. The paint is set to the text size
        // first so measureText gives the width that centred() will draw, and the icon goes left of
        // the text by half that width plus 0.75 × sz.
        alarmText(false)?.let { a ->
            val ax = cx - 0.29f * rx
            text.typeface = bold; text.textSize = sz; text.textScaleX = 1f
            alarmIcon(canvas, ax - text.measureText(a) / 2 - 0.75f * sz, cy, sz * 1.1f, ORANGE)
            centred(canvas, a, ax, cy, sz, WHITE, bold)
        }
        // An English short weekday name, upper-cased; a null display name becomes an empty string.
        val dow = (day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH) ?: "").uppercase(Locale.ENGLISH)
        val date = day.get(Calendar.DAY_OF_MONTH).toString()
        text.typeface = bold; text.textSize = sz; text.textScaleX = 1f
        val dowW = text.measureText("$dow ")
        // dx is the left edge that centres the whole weekday-and-day string 33% of rx right of
        // centre. The weekday is drawn in red, and the day number in white one weekday-plus-space
        // advance further right.
        val dx = rx * 0.33f + cx - text.measureText("$dow $date") / 2
        centred(canvas, "$dow ", dx, cy, sz, RED, bold, align = Paint.Align.LEFT)
        centred(canvas, date, dx + dowW, cy, sz, WHITE, bold, align = Paint.Align.LEFT)
        // The same fractional minute and hour as in hands(), recomputed here because the hands
        // scale by ry and m.
        val minute = day.get(Calendar.SECOND) / 60.0 + day.get(Calendar.MINUTE)
        val hour = minute / 60.0 + day.get(Calendar.HOUR)
        mono = white
        val w = m * 0.045f
        // Lengths follow ry: the hour hand is 62% and the minute hand 98%, so the minute tip
        // reaches near the top and bottom ticks.
        hand(canvas, cx, cy, hour * 30, ry * 0.62f, w, 0xFFFF6B6B.toInt())
        hand(canvas, cx, cy, minute * 6, ry * 0.98f, w, 0xFF64D2FF.toInt())
        secondHand(canvas, cx, cy, secondDeg(day), ry * 0.92f, m * 0.01f, ORANGE)
        mono = false
    }

    /** Large condensed time with the day, date and alarm beside or below it. */
    private fun bigDigits(canvas: Canvas, day: Calendar, w: Float, h: Float) {
        val t = time(day)
        val dow = (day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH) ?: "").uppercase(Locale.ENGLISH)
        val date = day.get(Calendar.DAY_OF_MONTH).toString()
        // Wide when the width is at least 1.2 × the height. For example, 1920 × 720 is wide, while
        // 800 × 1000 is not.
        val wide = w >= 1.2f * h
        val sz = if (wide) 0.075f * h else 0.07f * w
        if (wide) {
            // The time fills up to 62% of the width and 74% of the height at 82% horizontal scale,
            // centred at 43% of the width. The weekday, date and alarm form a column starting at
            // 74% of the width.
            val big = fitSize(t, condensed, w * 0.62f, h * 0.74f, 0.82f)
            centred(canvas, t, w * 0.43f, h * 0.52f, big, PURPLE, condensed, 0.82f)
            val x = w * 0.74f
            text.typeface = bold; text.textSize = sz; text.textScaleX = 1f
            val dowW = text.measureText("$dow ")
            val y = h * 0.2f
            centred(canvas, "$dow ", x, y, sz, PURPLE, bold, align = Paint.Align.LEFT)
            centred(canvas, date, x + dowW, y, sz, WHITE, bold, align = Paint.Align.LEFT)
            // The alarm icon sits at 76% of the height and its text at 87%, both aligned to the
            // column's left edge.
            alarmText(true)?.let { a ->
                alarmIcon(canvas, sz * 0.55f + x, h * 0.76f, sz * 1.1f, PURPLE)
                centred(canvas, a, x, h * 0.87f, sz, WHITE, bold, align = Paint.Align.LEFT)
            }
        } else {
            // In the narrow layout the time is centred at 45% of the height and fitted to 90% of
            // the width with a height limit of that same 45%.
            val y = h * 0.45f
            val big = fitSize(t, condensed, w * 0.9f, y, 0.82f)
            val cx = w / 2
            centred(canvas, t, cx, y, big, PURPLE, condensed, 0.82f)
            text.typeface = bold; text.textSize = sz; text.textScaleX = 1f
            val dowW = text.measureText("$dow ")
            // The weekday-and-day line is measured as one string so its left edge x centres it. It
            // is drawn near the top, at 12% of the height.
            val totalW = text.measureText("$dow $date")
            val x = cx - totalW / 2
            val dy = h * 0.12f
            centred(canvas, "$dow ", x, dy, sz, PURPLE, bold, align = Paint.Align.LEFT)
            centred(canvas, date, x + dowW, dy, sz, WHITE, bold, align = Paint.Align.LEFT)
            alarmText(true)?.let { a ->
                alarmIcon(canvas, cx, h * 0.8f, sz * 1.1f, PURPLE)
                centred(canvas, a, cx, h * 0.88f, sz, WHITE, bold)
            }
        }
    }

    /** Month grid with the month name, the Hijri date and today circled. */
    private fun calendar(canvas: Canvas, day: Calendar, box: RectF) {
        // Works on a copy set to the 1st so the caller's calendar is not changed. lead is the
        // number of blank cells before the 1st, with Sunday as column 0.
        val first = (day.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1) }
        val lead = first.get(Calendar.DAY_OF_WEEK) - 1
        val days = day.getActualMaximum(Calendar.DAY_OF_MONTH)
        // The number of week rows needed. A month starting on Wednesday has lead 3, so 31 days
        // give (3 + 31 + 6) / 7 = 5 rows.
        val weeks = (lead + days + 6) / 7
        // Two extra rows hold the month header and the weekday letters. With 5 weeks each row is a
        // seventh of the box height.
        val rowH = box.height() / (weeks + 2).coerceAtLeast(6)
        val colW = box.width() / 7
        // The text size is 42% of the smaller cell dimension, so digits fit both short rows and
        // narrow columns.
        val sz = minOf(rowH * 0.42f, 0.42f * colW)
        val month = (day.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH) ?: "").uppercase(Locale.ENGLISH)
        val headY = rowH * 0.5f + box.top
        text.typeface = bold; text.textSize = sz; text.textScaleX = 1f
        val monthW = text.measureText(month)
        centred(canvas, month, box.left, headY, sz, RED, bold, align = Paint.Align.LEFT)
        line.color = 0xFF3A3A3C.toInt(); line.strokeWidth = sz * 0.06f
        val gap = sz * 0.45f
        // A thin vertical divider one gap right of the measured month name separates it from the
        // Hijri date.
        val divX = box.left + monthW + gap
        val half = sz * 0.55f
        canvas.drawLine(divX, headY - half, divX, half + headY, line)
        val hijri = hijriDate(day)
        // The Hijri day followed by the month name, taken from ARABIC_MONTHS by the 1-based month
        // minus one.
        centred(canvas, "${hijri.third} ${ARABIC_MONTHS[hijri.second - 1]}", divX + gap, headY, sz, GREY, bold, align = Paint.Align.LEFT)
        // Columns start on Sunday to match lead. Sunday is grey and the other letters take weekday
        // hues.
        listOf("S", "M", "T", "W", "T", "F", "S").forEachIndexed { i, d ->
            centred(canvas, d, (i + 0.5f) * colW + box.left, box.top + 1.5f * rowH, 0.95f * sz,
                if (i == 0) GREY else hue(i, 7, 0.6f, 1f), semibold)
        }
        val today = day.get(Calendar.DAY_OF_MONTH)
        for (n in 1..days) {
            // cell counts from the grid's first slot. With lead 3, day 1 is cell 3 (column 3, row
            // 0) and day 5 is cell 7 (column 0, row 1). Rows start 2.5 row heights down, below the
            // two header rows.
            val cell = lead + n - 1
            val dow = cell % 7
            val x = (dow + 0.5f) * colW + box.left
            val y = (cell / 7 + 2.5f) * rowH + box.top
            // Today gets a red disc and a white number, both drawn without col().
            if (n == today) {
                fill.color = RED
                canvas.drawCircle(x, y, minOf(rowH, colW) * 0.43f, fill)
                centred(canvas, n.toString(), x, y, sz, 0xFFFFFFFF.toInt(), bold)
            } else {
                centred(canvas, n.toString(), x, y, sz, if (dow == 0) GREY else hue(dow, 7, 0.3f, 1f), semibold)
            }
        }
    }

    /** Day and month names over a large day-of-month number. */
    private fun dateBlock(canvas: Canvas, day: Calendar, box: RectF) {
        val dow = day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH) ?: ""
        val month = day.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH) ?: ""
        val head = "$dow $month"
        // The weekday and month header is fitted into 72% of the width and 13% of the height, then
        // measured at that size to split it into two colours.
        val sz = fitSize(head, bold, box.width() * 0.72f, box.height() * 0.13f, 1f)
        text.typeface = bold; text.textSize = sz; text.textScaleX = 1f
        val dowW = text.measureText("$dow ")
        val headW = text.measureText(head)
        text.getTextBounds(head, 0, head.length, bounds)
        // The baseline is placed so the header's ink centre sits at 20% of the box height.
        val y = box.height() * 0.2f + box.top - bounds.exactCenterY()
        val x = box.centerX() - headW / 2
        // Draws the two colour runs with drawText from a left x. This relies on centred() having
        // restored LEFT alignment.
        text.color = col(RED)
        canvas.drawText("$dow ", x, y, text)
        text.color = col(LAVENDER)
        canvas.drawText(month, x + dowW, y, text)
        val date = day.get(Calendar.DAY_OF_MONTH).toString()
        // The day number fills up to 75% × 55% of the box and takes the hue of its weekday, with
        // DAY_OF_WEEK - 1 so Sunday is 0.
        centred(canvas, date, box.centerX(), box.height() * 0.62f + box.top,
            fitSize(date, semibold, box.width() * 0.75f, box.height() * 0.55f, 1f),
            hue(day.get(Calendar.DAY_OF_WEEK) - 1, 7, 0.6f, 1f), semibold)
    }

    /** Gradient digital time inside a square ring of coloured ticks. */
    private fun digitalSquare(canvas: Canvas, day: Calendar, box: RectF) {
        // Sixty short rainbow ticks sit on the edge of the square, each 7% of r long.
        val cx = box.centerX(); val cy = box.centerY(); val r = box.width() * 0.46f
        for (i in 0 until 60) {
            val a = i * 6.0
            val edge = toBox(a, r, r)
            ray(canvas, cx, cy, a, edge - 0.07f * r, edge, r * 0.022f, hue(i, 60, 0.6f, 1f))
        }
        val t = time(day)
        // The gradient spans the dial width horizontally. While it is set it supplies the glyph
        // colours, and it is cleared right after so later text uses plain colours.
        text.shader = LinearGradient(cx - r, 0f, cx + r, 0f,
            intArrayOf(0xFF64D2FF.toInt(), 0xFF7B61FF.toInt(), 0xFFFF4F9A.toInt()), null, Shader.TileMode.CLAMP)
        // The time is fitted into 1.55r × 0.8r at 90% horizontal scale.
        centred(canvas, t, cx, cy, fitSize(t, condensed, 1.55f * r, 0.8f * r, 0.9f), WHITE, condensed, 0.9f)
        text.shader = null
    }

    /** Two flip cards for hours and minutes, with AM/PM and the date below. */
    private fun flipCards(canvas: Canvas, day: Calendar, w: Float, h: Float) {
        // The hour is taken from time() so it follows use24h. padStart turns a 12-hour "9" into
        // "09", and 24-hour hours already have two digits.
        var hours = time(day)
        val colon = hours.indexOf(':')
        if (colon != -1) hours = hours.substring(0, colon)
        val hh = hours.padStart(2, '0')
        val mm = String.format(Locale.US, "%02d", day.get(Calendar.MINUTE))
        // Wide screens limit each card by both dimensions. For example, 1920 × 720 gives min(691,
        // 446) = 446 px.
        val cardW = if (w >= 1.2f * h) minOf(0.36f * w, 0.62f * h) else 0.42f * w
        val cardH = cardW * 1.12f
        val gap = cardW * 0.1f
        // The pair of cards is centred vertically at 44% of the height, and left0 centres the two
        // cards plus the gap horizontally.
        val top = 0.44f * h - cardH / 2
        val left0 = (w - cardW * 2 - gap) / 2
        listOf(hh, mm).forEachIndexed { i, s ->
            val x = (cardW + gap) * i + left0
            val card = RectF(x, top, x + cardW, top + cardH)
            fill.color = if (i == 0) 0xFF2A1F66.toInt() else 0xFF0E4A5C.toInt()
            val corner = 0.08f * cardW
            canvas.drawRoundRect(card, corner, corner, fill)
            // lighter upper half
            fill.color = if (i == 0) 0xFF35287D.toInt() else 0xFF125A70.toInt()
            // The rounded card is redrawn in a lighter colour, clipped to its top half, so only
            // the upper half lightens and its corners stay rounded.
            canvas.save()
            canvas.clipRect(card.left, card.top, card.right, card.centerY())
            canvas.drawRoundRect(card, corner, corner, fill)
            canvas.restore()
            // Both cards are sized from "88" so they share one text size, whatever their digits
            // are.
            centred(canvas, s, card.centerX(), card.centerY(), fitSize("88", bold, 0.8f * cardW, cardH * 0.6f, 1f), WHITE, bold)
            fill.color = 0xFF000000.toInt()
            val seam = 0.008f * cardH
            // A thin black strip across the middle forms the flip seam.
            canvas.drawRect(card.left, card.centerY() - seam, card.right, card.centerY() + seam, fill)
        }
        if (!use24h) {
            val ap = if (day.get(Calendar.HOUR_OF_DAY) < 12) "AM" else "PM"
            // In 12-hour mode AM or PM goes inside the hour card, near its lower left corner.
            centred(canvas, ap, cardW * 0.12f + left0, 0.88f * cardH + top, cardH * 0.07f, LAVENDER, bold, align = Paint.Align.LEFT)
        }
        // An English full weekday, an unpadded day of month and a full month name.
        val dateStr = String.format(Locale.ENGLISH, "%1\$tA, %1\$te %1\$tB", day)
        val dsz = h * 0.06f
        // The date is centred in the space below the cards, at 6% of the height or smaller if that
        // is needed to fit 80% of the width.
        centred(canvas, dateStr, w / 2, (h - top - cardH) * 0.5f + (top + cardH),
            minOf(dsz, fitSize(dateStr, semibold, w * 0.8f, dsz, 1f)), GREY, semibold)
    }

    /** Dashboard gauge from 0 to max with a label every step and a needle at value. */
    private fun gauge(canvas: Canvas, cx: Float, cy: Float, r: Float, max: Int, step: Int, value: Float, label: String) {
        // Angles here follow the canvas convention (0° = 3 o'clock, clockwise, cos for x), not the
        // dial convention of ray(). The scale starts at 150°, lower left, and sweeps 240° to lower
        // right.
        line.strokeWidth = 0.05f * r
        line.strokeCap = Paint.Cap.BUTT
        val arc = RectF(cx - r, cy - r, cx + r, cy + r)
        // green-to-red band over 240°
        for (i in 0 until 48) {
            val f = i.toFloat()
            line.color = Color.HSVToColor(floatArrayOf((1f - f / 47f) * 130f, 0.85f, 0.95f))
            // 48 segments step 5° apart but each spans 5.6°, so neighbours overlap and leave no
            // gaps. The hue runs from 130 (green) at i = 0 down to 0 (red) at i = 47.
            canvas.drawArc(arc, 240f * f / 48f + 150f, 5.6f, false, line)
        }
        line.strokeCap = Paint.Cap.ROUND
        // Five ticks per labelled step. The MIN gauge (60, 10) gets 30 ticks labelled 0, 10, … 60;
        // the HOUR gauge (12, 2) gets 30 ticks labelled 0, 2, … 12.
        val ticks = max * 5 / step
        for (i in 0..ticks) {
            val rad = Math.toRadians((i.toFloat() / ticks * 240f + 150f).toDouble())
            val major = i % 5 == 0
            val inner = (if (major) 0.78f else 0.85f) * r
            line.strokeWidth = (if (major) 0.025f else 0.012f) * r
            line.color = if (major) WHITE else GREY
            canvas.drawLine(cos(rad).toFloat() * inner + cx, sin(rad).toFloat() * inner + cy,
                cos(rad).toFloat() * r * 0.9f + cx, sin(rad).toFloat() * r * 0.9f + cy, line)
            if (major) {
                centred(canvas, (i / 5 * step).toString(), cos(rad).toFloat() * r * 0.64f + cx,
                    sin(rad).toFloat() * r * 0.64f + cy, r * 0.13f, WHITE, semibold)
            }
        }
        centred(canvas, label, cx, 0.32f * r + cy, r * 0.1f, GREY, semibold)
        // The value is clamped to the scale. A minute value of 30.5 of 60 gives 0.508 × 240 + 150
        // ≈ 272°, just past straight up. The needle starts with a short tail 0.12r behind the
        // centre.
        val rad = Math.toRadians(((value / max).coerceIn(0f, 1f) * 240f + 150f).toDouble())
        line.color = RED
        line.strokeWidth = 0.03f * r
        canvas.drawLine(cx - cos(rad).toFloat() * r * 0.12f, cy - sin(rad).toFloat() * r * 0.12f,
            cos(rad).toFloat() * r * 0.86f + cx, sin(rad).toFloat() * r * 0.86f + cy, line)
        // A dark hub with a smaller red dot covers the needle's base.
        fill.color = 0xFF2C2C30.toInt()
        canvas.drawCircle(cx, cy, 0.09f * r, fill)
        fill.color = RED
        canvas.drawCircle(cx, cy, 0.04f * r, fill)
    }

    /** Second, minute and hour progress rings with the time in the middle. */
    private fun neonRings(canvas: Canvas, day: Calendar, box: RectF) {
        val cx = box.centerX(); val cy = box.centerY(); val r = box.width() * 0.44f
        // Milliseconds are always included here, so the seconds ring moves smoothly even when
        // smooth is off.
        val sec = day.get(Calendar.SECOND) + day.get(Calendar.MILLISECOND) / 1000f
        val secFrac = sec / 60f
        val minFrac = (day.get(Calendar.MINUTE) + secFrac) / 60f
        val thick = 0.085f * r
        val hourFrac = (day.get(Calendar.HOUR) + minFrac) / 12f
        // Three concentric rings from the outside in (seconds cyan, minutes pink, hours lime),
        // each 1.55 thicknesses inside the last.
        listOf(secFrac to NEON_CYAN, minFrac to NEON_PINK, hourFrac to NEON_LIME).forEachIndexed { i, (frac, c) ->
            val rr = r - i * thick * 1.55f
            val ring = RectF(cx - rr, cy - rr, cx + rr, rr + cy)
            line.strokeWidth = thick
            val rgb = 0xFFFFFF and c
            // A faint full circle at alpha 0x2E marks the track, and a glow stroke about twice as
            // thick at alpha 0x30 lies under the solid arc. Every arc starts at -90°, which is 12
            // o'clock.
            line.color = 0x2E000000 or rgb
            canvas.drawArc(ring, 0f, 360f, false, line)
            line.strokeWidth = 1.9f * thick
            line.color = rgb or 0x30000000
            val sweep = frac * 360f
            canvas.drawArc(ring, -90f, sweep, false, line)
            line.strokeWidth = thick
            line.color = c
            canvas.drawArc(ring, -90f, sweep, false, line)
        }
        // The free radius inside the third ring. The gradient time is fitted into 1.45 × and 0.55
        // × that radius.
        val inner = r - 2 * thick * 1.55f - thick
        val t = time(day)
        text.shader = LinearGradient(cx - inner, 0f, cx + inner, 0f, intArrayOf(NEON_CYAN, NEON_PINK, NEON_LIME), null,
            Shader.TileMode.CLAMP)
        centred(canvas, t, cx, cy, fitSize(t, bold, 1.45f * inner, inner * 0.55f, 1f), WHITE, bold)
        text.shader = null
    }

    /** One seven-segment digit at (x, y), w wide and h tall; lit segments glow. */
    private fun segDigit(canvas: Canvas, digit: Int, x: Float, y: Float, w: Float, h: Float, color: Int) {
        // Stroke thickness is 17% of the digit width. Horizontal segments are inset by t at both
        // ends and vertical ones stop t short of the corners and middle, so the round caps of
        // neighbouring segments do not merge.
        val t = 0.17f * w
        val mid = h / 2 + y
        val l = x + t
        val right = x + w
        val r = right - t
        val segs = arrayOf(
            floatArrayOf(l, y, r, y),                           // a
            floatArrayOf(right, y + t, right, mid - t),         // b
            floatArrayOf(right, mid + t, right, y + h - t),     // c
            floatArrayOf(l, y + h, r, y + h),                   // d
            floatArrayOf(x, mid + t, x, y + h - t),             // e
            floatArrayOf(x, y + t, x, mid - t),                 // f
            floatArrayOf(l, mid, r, mid)                        // g
        )
        // Bit 6 is segment a and bit 0 is g, matching the order of segs. For example, 1 =
        // 0b0110000 lights b and c. digit must be 0..9.
        val bits = SEGMENTS[digit]
        for (i in 0 until 7) {
            val s = segs[i]
            val on = ((bits shr (6 - i)) and 1) == 1
            // A lit segment first gets a glow stroke about twice as thick at alpha 0x38, then the
            // solid stroke on top.
            if (on) {
                line.strokeWidth = 1.9f * t
                line.color = (color and 0xFFFFFF) or 0x38000000
                canvas.drawLine(s[0], s[1], s[2], s[3], line)
            }
            line.strokeWidth = t
            // Unlit segments are still drawn at alpha 0x1C, giving the faint outline of an LED
            // display.
            line.color = if (on) color else (color and 0xFFFFFF) or 0x1C000000
            canvas.drawLine(s[0], s[1], s[2], s[3], line)
        }
    }

    /** The time in words, rounded to five minutes, with the exact time in a corner. */
    private fun words(canvas: Canvas, day: Calendar, w: Float, h: Float) {
        // Minutes since midnight are rounded to the nearest five by adding 2 and flooring to a
        // multiple of 5. 9:32 (572 + 2 = 574) gives 570, which is 9:30; 9:33 gives 575, which is
        // 9:35. 23:58 gives 1440, which wraps to 0, which is TWELVE O'CLOCK.
        val total = (day.get(Calendar.MINUTE) + day.get(Calendar.HOUR_OF_DAY) * 60 + 2) / 5 * 5 % 1440
        val m = total % 60
        // hr runs 0..11, and 0 reads as TWELVE.
        var hr = total / 60 % 12
        val hours = listOf("TWELVE", "ONE", "TWO", "THREE", "FOUR", "FIVE", "SIX", "SEVEN",
            "EIGHT", "NINE", "TEN", "ELEVEN")
        val lines = arrayListOf(Triple("IT IS", false, TICK_FAINT))
        if (m != 0) {
            if (m <= 30) {
                lines.add(Triple(MINUTE_WORDS[m / 5], true, 0xFF64D2FF.toInt()))
                lines.add(Triple("PAST", false, TICK_FAINT))
            } else {
                // Past the half hour the phrase counts down to the next hour. 9:35 becomes
                // TWENTY-FIVE TO TEN, and 11 wraps to 0, TWELVE.
                lines.add(Triple(MINUTE_WORDS[(60 - m) / 5], true, 0xFF64D2FF.toInt()))
                lines.add(Triple("TO", false, TICK_FAINT))
                hr = (hr + 1) % 12
            }
        }
        lines.add(Triple(hours[hr], true, ORANGE))
        if (m == 0) lines.add(Triple("O'CLOCK", false, NEON_PINK))
        // Big lines (minutes and hour) may take 20% of the height and small ones 12%, all within
        // 86% of the width.
        val sizes = lines.map { (s, big, _) -> fitSize(s, bold, 0.86f * w, (if (big) 0.2f else 0.12f) * h, 1f) }
        val gap = h * 0.03f
        var totalH = 0f
        // The block height is estimated as 75% of each size plus a gap per line, so the block can
        // be centred. Each line is then centred 0.375 × its size below its running top.
        for (sz in sizes) totalH += sz * 0.75f + gap
        var y = (h - totalH) / 2
        lines.forEachIndexed { i, (s, _, c) ->
            val sz = sizes[i]
            centred(canvas, s, w / 2, 0.375f * sz + y, sz, c, bold)
            y = sz * 0.75f + gap + y
        }
        val t = time(day)
        // The exact time, right-aligned in the bottom corner, shows what the rounded words leave
        // out.
        centred(canvas, t, w * 0.95f, h * 0.92f, h * 0.05f, GREY, semibold, align = Paint.Align.RIGHT)
    }

    /** One design drawn into its own layer at the given alpha, offset and scale. */
    private fun drawLayer(c: Canvas, w: Float, h: Float, day: Calendar,
                          design: Int, alpha: Float,
                          tx: Float = 0f, ty: Float = 0f, s: Float = 1f) {
        // Layers that would be almost invisible are skipped, so fade-through-black draws nothing
        // at its midpoint.
        if (alpha <= 0.01f) return
        // The design is drawn offscreen and composited once at the given alpha, so overlapping
        // strokes inside it do not stack their transparency.
        val rec = c.saveLayerAlpha(0f, 0f, w, h, (alpha * 255).toInt().coerceIn(0, 255))
        // Translates first, then scales about the view centre, so slides move the whole scaled
        // design.
        c.translate(tx, ty); c.scale(s, s, w / 2, h / 2)
        // Each layer is filled black first, so it fully covers whatever lies below it wherever its
        // alpha allows.
        c.drawColor(0xFF000000.toInt())
        drawDesign(c, design, day, w, h)
        // Composites the layer and undoes the translate and scale.
        c.restoreToCount(rec)
    }

    /** Draws one design filling boxW × boxH. */
    private fun drawDesign(canvas: Canvas, design: Int, day: Calendar, boxW: Float, boxH: Float) {
        // Designs 0, 1, 4, 5, 6 and 8 use the view's width and height, and the rest use boxW and
        // boxH; onDraw and drawLayer pass the view size, so they agree. A split design puts the
        // dial on the left, centred at 27% of the width, when the width is at least 1.2 × the
        // height; otherwise the dial goes on top with the panel below.
        when (design) {
            1 -> { // digital square | date panel
                val cw = width.toFloat(); val ch = height.toFloat()
                if (cw >= ch * 1.2f) {
                    // The dial side is the smaller of the full height and half the width. At 1920
                    // × 720 that is 720, giving a box from x ≈ 158 to 878.
                    val side = minOf(ch, cw * 0.5f)
                    digitalSquare(canvas, day, RectF(cw * 0.27f - side / 2, (ch - side) / 2, cw * 0.27f + side / 2, (ch + side) / 2))
                    dateBlock(canvas, day, RectF(cw * 0.5f, 0f, cw, ch))
                } else { val side = minOf(cw, ch * 0.55f); digitalSquare(canvas, day, RectF((cw - side) / 2, ch * 0.04f, (cw + side) / 2, ch * 0.04f + side)); dateBlock(canvas, day, RectF(0f, ch * 0.04f + side, cw, ch)) }
            }
            3 -> bigDigits(canvas, day, boxW, boxH) // big digits
            4 -> { // numeric round dial | date panel
                val cw = width.toFloat(); val ch = height.toFloat()
                if (cw >= ch * 1.2f) {
                    val side = minOf(ch, cw * 0.5f)
                    analogRound(canvas, day, RectF(cw * 0.27f - side / 2, (ch - side) / 2, cw * 0.27f + side / 2, (ch + side) / 2), true)
                    dateBlock(canvas, day, RectF(cw * 0.5f, 0f, cw, ch))
                } else { val side = minOf(cw, ch * 0.55f); analogRound(canvas, day, RectF((cw - side) / 2, ch * 0.04f, (cw + side) / 2, ch * 0.04f + side), true); dateBlock(canvas, day, RectF(0f, ch * 0.04f + side, cw, ch)) }
            }
            5 -> { // analog square | date panel
                val cw = width.toFloat(); val ch = height.toFloat()
                if (cw >= ch * 1.2f) {
                    val side = minOf(ch, cw * 0.5f)
                    analogSquare(canvas, day, RectF(cw * 0.27f - side / 2, (ch - side) / 2, cw * 0.27f + side / 2, (ch + side) / 2))
                    dateBlock(canvas, day, RectF(cw * 0.5f, 0f, cw, ch))
                } else { val side = minOf(cw, ch * 0.55f); analogSquare(canvas, day, RectF((cw - side) / 2, ch * 0.04f, (cw + side) / 2, ch * 0.04f + side)); dateBlock(canvas, day, RectF(0f, ch * 0.04f + side, cw, ch)) }
            }
            6 -> { // analog square | month calendar
                val cw = width.toFloat(); val ch = height.toFloat()
                if (cw >= ch * 1.2f) {
                    // The calendar layout uses a smaller dial, at most 86% of the height and 42%
                    // of the width, leaving room for the month grid on the right.
                    val side = minOf(ch * 0.86f, cw * 0.42f)
                    analogSquare(canvas, day, RectF(cw * 0.27f - side / 2, (ch - side) / 2, cw * 0.27f + side / 2, (ch + side) / 2))
                    calendar(canvas, day, RectF(cw * 0.53f, ch * 0.08f, cw * 0.93f, ch * 0.92f))
                } else { val side = minOf(cw * 0.86f, ch * 0.45f); analogSquare(canvas, day, RectF((cw - side) / 2, ch * 0.04f, (cw + side) / 2, ch * 0.04f + side)); calendar(canvas, day, RectF(cw * 0.06f, ch * 0.06f + side, cw * 0.94f, ch * 0.96f)) }
            }
            8 -> { // neon rings | date panel
                val cw = width.toFloat(); val ch = height.toFloat()
                if (cw >= ch * 1.2f) {
                    val side = minOf(ch, cw * 0.5f)
                    neonRings(canvas, day, RectF(cw * 0.27f - side / 2, (ch - side) / 2, cw * 0.27f + side / 2, (ch + side) / 2))
                    dateBlock(canvas, day, RectF(cw * 0.5f, 0f, cw, ch))
                } else { val side = minOf(cw, ch * 0.55f); neonRings(canvas, day, RectF((cw - side) / 2, ch * 0.04f, (cw + side) / 2, ch * 0.04f + side)); dateBlock(canvas, day, RectF(0f, ch * 0.04f + side, cw, ch)) }
            }
            9 -> flipCards(canvas, day, boxW, boxH)
            10 -> words(canvas, day, boxW, boxH) // time in words
            2 -> {
                // wide analog dial with alarm and date
                analogWide(canvas, day, RectF(0f, 0f, boxW, boxH))
            }
            7 -> { // colour digits blended with SCREEN, tilted slightly
                // Digits without the colon: "0907" in 24-hour mode, "907" in 12-hour mode.
                val s = time(day).replace(":", "")
                val tf = Typeface.create("sans-serif-black", Typeface.NORMAL)
                val size = fitSize("8", tf, boxW * 0.3f, boxH * 0.76f, 1f)
                text.typeface = tf; text.textSize = size; text.textScaleX = 1f
                // The advance is 78% of a digit width, so neighbouring digits overlap, and SCREEN
                // blending lightens where they cross.
                val adv = text.measureText("8") * 0.78f
                val n = s.length
                val colonGap = 0.05f * adv
                val half = adv / 2
                // x starts at the centre of the first digit, with the row of n advances plus the
                // colon gap centred in the box.
                var x = (boxW - (n * adv + colonGap)) / 2 + half
                // The colon goes before the last two digits. Its x is taken at the middle of the
                // extra gap when that digit is reached.
                val colonAt = n - 2
                val cy = 0.47f * boxH
                var colonX = 0f
                // SCREEN blending happens inside this layer, among the digits and dots only. The
                // finished layer is then drawn normally over the black background.
                val layer = canvas.saveLayer(0f, 0f, boxW, boxH, null)
                val screen = PorterDuffXfermode(PorterDuff.Mode.SCREEN)
                text.xfermode = screen; fill.xfermode = screen
                s.forEachIndexed { i, ch ->
                    if (i == colonAt) { colonX = colonGap / 2 + (x - half); x += colonGap }
                    // Each digit is tilted by -2.5° about its own centre, not about the row's
                    // centre.
                    canvas.save(); canvas.rotate(-2.5f, x, cy)
                    centred(canvas, ch.toString(), x, cy, size, DIGIT_COLOURS[i % DIGIT_COLOURS.size], tf)
                    canvas.restore()
                    x += adv
                }
                fill.color = 0xFFC8CCD4.toInt()
                val dotR = 0.09f * boxH; val dotOff = boxH * 0.17f
                // The colon dots are drawn after the digits, still with SCREEN, at colonX recorded
                // in the loop.
                canvas.drawCircle(colonX, cy - dotOff, dotR, fill)
                canvas.drawCircle(colonX, cy + dotOff, dotR, fill)
                // The xfermodes are cleared before the layer is restored so later drawing blends
                // normally.
                text.xfermode = null; fill.xfermode = null
                canvas.restoreToCount(layer)
                alarmText(true)?.let { a ->
                    val sz = boxH * 0.06f; val ax = boxW * 0.69f; val ay = minOf(0.92f * boxH, boxH - sz)
                    canvas.save(); canvas.rotate(-6f, ax, ay)
                    alarmIcon(canvas, ax - 0.9f * sz, ay, 1.1f * sz, RED)
                    centred(canvas, a, ax, ay, sz, 0xFFFFFFFF.toInt(), semibold, align = Paint.Align.LEFT)
                    canvas.restore()
                }
            }
            11 -> { // sun arc across the day
                // Minutes since midnight, with seconds as a fraction.
                val n = day.get(Calendar.HOUR_OF_DAY) * 60 + day.get(Calendar.MINUTE) + day.get(Calendar.SECOND) / 60f
                // The day half runs from 06:00 (360) to 18:00 (1080), with both ends included.
                val day01 = (n in 360f..1080f)
                // Progress along the arc. In daytime it is (n - 360) / 720. At night (n + 360) %
                // 1440 / 720 restarts at 18:00: 18:01 gives about 0, midnight gives 0.5 and 05:59
                // gives about 1.
                val prog = if (day01) (n - 360f) / 720f else (((n + 360f) % 1440f) / 720f)
                val r = minOf(boxW * 0.4f, boxH * 0.55f); val cx = boxW / 2f; val horizon = boxH * 0.66f
                val arc = RectF(cx - r, horizon - r, cx + r, horizon + r)
                val sunMoon = if (day01) SUN else MOON
                // A grey upper semicircle from 180° to 360°, then the progress sweep over it in
                // the sun or moon colour.
                line.strokeWidth = r * 0.012f; line.color = 0xFF3A3A3C.toInt(); canvas.drawArc(arc, 180f, 180f, false, line)
                line.strokeWidth = r * 0.03f; line.color = sunMoon; canvas.drawArc(arc, 180f, 180f * prog, false, line)
                line.strokeWidth = r * 0.01f; line.color = 0xFF5A5A5E.toInt(); canvas.drawLine(boxW * 0.04f, horizon, boxW * 0.96f, horizon, line)
                // The marker angle in canvas terms. prog 0.5 gives 270°, the top of the arc, and 0
                // and 1 give the horizon ends.
                val sa = Math.toRadians(180.0 + 180.0 * prog)
                val sKx = cx + cos(sa).toFloat() * r; val sKy = horizon + sin(sa).toFloat() * r
                // Three halo discs of shrinking radius and rising alpha sit under the solid marker
                // to make a glow.
                listOf(3.2f to 0x22, 2.2f to 0x44, 1.5f to 0x77).forEach { (mul, a) ->
                    fill.color = (a shl 24) or (sunMoon and 0xFFFFFF); canvas.drawCircle(sKx, sKy, r * 0.05f * mul, fill)
                }
                fill.color = if (day01) 0xFFFFFFFF.toInt() else 0xFFE8EEFF.toInt(); canvas.drawCircle(sKx, sKy, r * 0.05f, fill)
                val t = time(day); centred(canvas, t, cx, horizon - r * 0.32f, fitSize(t, bold, r * 1.1f, r * 0.34f, 1f), sunMoon, bold)
                // At night the end labels swap, so the left end is always where the current half
                // started.
                val sideL = if (day01) "6 AM" else "6 PM"; val sideR = if (day01) "6 PM" else "6 AM"
                centred(canvas, sideL, cx - r, horizon + boxH * 0.05f, boxH * 0.035f, GREY, semibold)
                centred(canvas, sideR, cx + r, horizon + boxH * 0.05f, boxH * 0.035f, GREY, semibold)
                centred(canvas, String.format(Locale.ENGLISH, "%1\$tA, %1\$te %1\$tB", day), cx, horizon + boxH * 0.17f, boxH * 0.05f, LAVENDER, semibold)
            }
            16 -> { // progress gauges
                // second is a fraction of a minute, minute counts 0..60 with that fraction, and
                // hour counts 0..12 from Calendar.HOUR.
                val second = secFrac(day); val minute = day.get(Calendar.MINUTE) + second; val hour = minute / 60f + day.get(Calendar.HOUR)
                val wide = boxW >= boxH * 1.2f
                // Each triple holds the centre x, centre y and radius. The wide layout puts the
                // minute gauge left and the smaller hour gauge right; the narrow layout stacks
                // them.
                val mR = if (wide) Triple(boxW * 0.36f, boxH * 0.52f, minOf(boxH * 0.44f, boxW * 0.3f))
                         else Triple(boxW / 2f, boxH * 0.33f, minOf(boxW * 0.42f, boxH * 0.28f))
                val hR = if (wide) Triple(boxW * 0.8f, boxH * 0.46f, minOf(boxH * 0.28f, boxW * 0.17f))
                         else Triple(boxW / 2f, boxH * 0.74f, minOf(boxW * 0.3f, boxH * 0.20f))
                gauge(canvas, mR.first, mR.second, mR.third, 60, 10, minute, "MIN")
                gauge(canvas, hR.first, hR.second, hR.third, 12, 2, hour, "HOUR")
                // The time with seconds, such as "9:07:05", shown in the panel below the minute
                // gauge.
                val t = time(day) + String.format(Locale.US, ":%02d", day.get(Calendar.SECOND))
                val panelW = mR.third * 0.9f; val panelH = 0.22f * mR.third
                // The digital panel's top is 0.48 radius below the minute gauge centre, and the
                // panel is 90% of the radius wide.
                val panelTop = 0.48f * mR.third + mR.second
                val panel = RectF(mR.first - panelW / 2, panelTop, mR.first + panelW / 2, panelTop + panelH)
                val corner = panelH * 0.2f
                fill.color = 0xFF15161A.toInt(); canvas.drawRoundRect(panel, corner, corner, fill)
                line.strokeWidth = panelH * 0.05f; line.color = 0xFF3A3B42.toInt(); canvas.drawRoundRect(panel, corner, corner, line)
                centred(canvas, t, panel.centerX(), panel.centerY(), fitSize(t, condensed, panelW * 0.86f, panelH * 0.66f, 1f), WHITE, condensed)
                // An abbreviated weekday, day and month, upper-cased, under the hour gauge.
                centred(canvas, String.format(Locale.ENGLISH, "%1\$ta %1\$te %1\$tb", day).uppercase(Locale.ENGLISH), hR.first, hR.second + hR.third * 0.75f, hR.third * 0.16f, LAVENDER, semibold)
            }
            12 -> { // gradient time | date + hijri
                val timeStr = time(day)
                val ftT = Typeface.create("sans-serif-thin", Typeface.NORMAL)
                // A thin typeface fitted to 86% × 46% of the box, then measured so the gradient
                // spans exactly the drawn text.
                val szT = fitSize(timeStr, ftT, boxW * 0.86f, boxH * 0.46f, 1f)
                text.typeface = ftT; text.textSize = szT
                val wT = text.measureText(timeStr)
                text.shader = LinearGradient(boxW / 2f - wT / 2, 0f, boxW / 2f + wT / 2, 0f,
                    intArrayOf(0xFF00E5A0.toInt(), 0xFF00B4FF.toInt(), 0xFF7B61FF.toInt(), 0xFFFF4F9A.toInt()),
                    null, Shader.TileMode.CLAMP)
                centred(canvas, timeStr, boxW / 2f, boxH * 0.38f, szT, 0xFFFFFFFF.toInt(), ftT)
                text.shader = null
                val dow = String.format(Locale.ENGLISH, "%1\$tA", day).uppercase(Locale.ENGLISH)
                val hRate = hijriDate(day)
                // The Hijri day, English month name (the 1-based month minus one) and year, joined
                // to the Gregorian date with a middle dot.
                val hijri = "${hRate.third} ${HIJRI_EN[hRate.second - 1]} ${hRate.first}"
                val dateStr = String.format(Locale.ENGLISH, "%1\$te %1\$tB %1\$tY", day) + "   ·   " + hijri
                centred(canvas, dow, boxW / 2f, boxH * 0.76f, boxH * 0.06f, 0xFFFFFFFF.toInt(), bold)
                // The date line is at most 4.5% of the height and shrinks further if that is
                // needed to fit 90% of the width.
                var szD = boxH * 0.045f; szD = minOf(szD, fitSize(dateStr, semibold, boxW * 0.90f, szD, 1f))
                centred(canvas, dateStr, boxW / 2f, boxH * 0.86f, szD, GREY, semibold)
            }
            13 -> { // orbit
                // Three orbits with radii mR, 0.73mR and 0.46mR, for seconds, minutes and hours
                // from the outside in.
                val cx = boxW / 2f; val cy = boxH / 2f; val mR = minOf(boxW, boxH) * 0.44f
                val second = secFrac(day); val minute = (day.get(Calendar.MINUTE) + second) / 60f; val hour = (day.get(Calendar.HOUR) + minute) / 12f
                listOf(second to NEON_CYAN, minute to NEON_PINK, hour to YELLOW).forEachIndexed { i, (frac, c) ->
                    val rr = (1f - i * 0.27f) * mR
                    line.strokeWidth = mR * 0.012f; line.color = (c and 0xFFFFFF) or 0x30000000; canvas.drawCircle(cx, cy, rr, line)
                    line.strokeWidth = mR * 0.02f; line.color = (c and 0xFFFFFF) or 0x66000000
                    canvas.drawArc(RectF(cx - rr, cy - rr, cx + rr, cy + rr), -90f, frac * 360f, false, line)
                    // The dot rides at the tip of the progress arc, at a dial angle clockwise from
                    // 12 o'clock.
                    val a = Math.toRadians(frac * 360.0); val dx = cx + sin(a).toFloat() * rr; val dy = cy - cos(a).toFloat() * rr
                    // Dots grow toward the centre: 0.045, 0.065 and 0.085 of mR.
                    val dotR = mR * (0.045f + i * 0.02f)
                    fill.color = (c and 0xFFFFFF) or 0x40000000; canvas.drawCircle(dx, dy, dotR * 2.1f, fill)
                    fill.color = c; canvas.drawCircle(dx, dy, dotR, fill)
                }
                // The time is fitted inside the innermost orbit (radius 0.46 mR) and sits slightly
                // above centre. The weekday and day go below it.
                val t = time(day); centred(canvas, t, cx, cy - mR * 0.46f * 0.08f, fitSize(t, bold, mR * 0.46f * 1.5f, mR * 0.46f * 0.5f, 1f), WHITE, bold)
                centred(canvas, (day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH) ?: "").uppercase(Locale.ENGLISH) + " " + day.get(Calendar.DAY_OF_MONTH), cx, cy + mR * 0.46f * 0.42f, mR * 0.46f * 0.17f, LAVENDER, semibold)
            }
            14 -> { // binary clock — six BCD columns: hours, minutes, seconds
                // A 12-hour value runs 1..12, so its tens column shows only 0 or 1.
                val h = if (use24h) day.get(Calendar.HOUR_OF_DAY) else { val hh = day.get(Calendar.HOUR_OF_DAY) % 12; if (hh == 0) 12 else hh }
                val vals = intArrayOf(h / 10, h % 10, day.get(Calendar.MINUTE) / 10, day.get(Calendar.MINUTE) % 10, day.get(Calendar.SECOND) / 10, day.get(Calendar.SECOND) % 10)
                // The grid is 8 cells wide (six columns plus two gap cells) and 5.2 cells tall
                // (four bit rows plus the label row). The cell size fits 86% of the width and 72%
                // of the height.
                val cell = minOf((boxW * 0.86f) / 8f, (boxH * 0.72f) / 5.2f); val cx0 = (boxW - cell * 8f) / 2f + cell / 2f; val cy0 = (boxH - cell * 5.2f) / 2f + cell / 2f
                val colors = intArrayOf(0xFFFF6B6B.toInt(), 0xFFFF6B6B.toInt(), 0xFF64D2FF.toInt(), 0xFF64D2FF.toInt(), NEON_LIME, NEON_LIME)
                repeat(6) { col ->
                    val lx = cx0 + (col + col / 2) * cell // one-cell gap between pairs
                    repeat(4) { row ->
                        val bit = 3 - row; val ly = cy0 + row * cell; val on = ((vals[col] shr bit) and 1) == 1
                        // Lit bits get a faint halo at alpha 0x40 behind the solid dot. Unlit bits
                        // show a dark dot.
                        if (on) { fill.color = (colors[col] and 0xFFFFFF) or 0x40000000; canvas.drawCircle(lx, ly, cell * 0.46f, fill) }
                        fill.color = if (on) colors[col] else 0xFF26262B.toInt(); canvas.drawCircle(lx, ly, cell * 0.33f, fill)
                    }
                    // The decimal value of each column is printed under it, grey for tens columns
                    // and white for units.
                    centred(canvas, vals[col].toString(), lx, cy0 + cell * 4.3f, cell * 0.55f, if (col % 2 == 0) GREY else WHITE, semibold)
                }
            }
            15 -> { // LED 7-segment
                val h = if (use24h) day.get(Calendar.HOUR_OF_DAY) else { val hh = day.get(Calendar.HOUR_OF_DAY) % 12; if (hh == 0) 12 else hh }
                val digits = intArrayOf(h / 10, h % 10, day.get(Calendar.MINUTE) / 10, day.get(Calendar.MINUTE) % 10)
                // cell is the width of a main digit and dH its height (1.8 cells). Seconds digits
                // are half size. The total width counts four digits and four gaps, the colon
                // spacing, and 2.45 small-digit widths for the seconds pair.
                val cell = minOf(boxW * 0.84f / 8.1f, boxH * 0.5f / 1.8f); val dH = cell * 1.8f; val gap = cell * 0.45f; val between = cell * 0.25f; val secCell = cell * 0.5f
                val w = 2.45f * secCell + (4f * gap + cell * 4f + between + gap)
                var x = (boxW - w) / 2f; val y = boxH * 0.42f - dH / 2f
                // In 12-hour mode a leading hour zero is not drawn, but its space is kept so the
                // layout stays put: 9:07 shows a blank, then 9, 0 and 7.
                digits.forEachIndexed { i, dd -> if (i == 0 && dd == 0 && !use24h) { x += cell + gap; return@forEachIndexed }; segDigit(canvas, dd, x, y, cell, dH, segOn); x += cell + gap
                    // After the second hour digit the colon dots are drawn, lit on even seconds
                    // and dim on odd ones, so they blink once every two seconds.
                    if (i == 1) { fill.color = if (day.get(Calendar.SECOND) % 2 == 0) segOn else 0x30000000 or (segOn and 0xFFFFFF); canvas.drawCircle(x + cell * 0.08f, y + dH * 0.32f, cell * 0.1f, fill); canvas.drawCircle(x + cell * 0.08f, y + dH * 0.68f, cell * 0.1f, fill); x += between + gap } }
                // The seconds digits are bottom-aligned with the main digits and drawn in a
                // lighter orange.
                val s = day.get(Calendar.SECOND); val sH = secCell * 1.8f; val sy = y + dH - sH
                segDigit(canvas, s / 10, x, sy, secCell, sH, 0xFFFFB347.toInt()); segDigit(canvas, s % 10, x + secCell * 1.45f, sy, secCell, sH, 0xFFFFB347.toInt())
                // AM or PM sits above the seconds digits, in 12-hour mode only.
                if (!use24h) { val ap = if (day.get(Calendar.HOUR_OF_DAY) < 12) "AM" else "PM"; centred(canvas, ap, x + secCell * 1.2f, y + secCell * 0.4f, secCell * 0.55f, segOn, bold) }
                val dt = String.format(Locale.ENGLISH, "%1\$ta  %1\$te %1\$tb", day).uppercase(Locale.ENGLISH)
                // The date in the segment colour at alpha 0xB0, at 82% of the height, at most 7%
                // of the height tall and 60% of the width wide.
                centred(canvas, dt, boxW / 2f, boxH * 0.82f, minOf(boxH * 0.07f, fitSize(dt, condensed, boxW * 0.6f, boxH * 0.07f, 1f)), (segOn and 0xFFFFFF) or 0xB0000000.toInt(), condensed)
            }
            17 -> { // day/hour/minute bars
                // The time goes across the top, fitted into 60% × 22% of the box.
                val s = time(day); centred(canvas, s, boxW / 2f, boxH * 0.22f, fitSize(s, bold, boxW * 0.6f, boxH * 0.22f, 1f), WHITE, bold)
                // Each bar shows how far through the next larger unit the time is. The HOUR bar
                // uses the fraction of the hour and the MINUTE bar the fraction of the minute. At
                // 18:00 the DAY bar shows 75%.
                val sec = secFrac(day); val minute = (day.get(Calendar.MINUTE) + sec) / 60f; val dayFrac = (day.get(Calendar.HOUR_OF_DAY) + minute) / 24f
                val bars = listOf(Triple("DAY", dayFrac, intArrayOf(0xFFFFB020.toInt(), 0xFFFF4F9A.toInt())),
                    Triple("HOUR", minute, intArrayOf(0xFF00E5FF.toInt(), 0xFF7B61FF.toInt())),
                    Triple("MINUTE", sec, intArrayOf(0xFFB4FF39.toInt(), 0xFF00E5A0.toInt())))
                // Labels take the first 16% of the bar span, and percentages sit right-aligned at
                // the right edge.
                val left = boxW * 0.1f; val right = boxW * 0.9f; val lead = (right - left) * 0.16f; val h = minOf(boxH * 0.07f, boxW * 0.05f)
                bars.forEachIndexed { i, (name, frac, grad) ->
                    val yy = boxH * (0.50f + i * 0.15f)
                    centred(canvas, name, left, yy, h * 0.55f, GREY, semibold, align = Paint.Align.LEFT)
                    val x0 = left + lead; val x1 = right - lead * 0.9f
                    val track = RectF(x0, yy - h / 2, x1, yy + h / 2)
                    fill.color = 0xFF222228.toInt(); canvas.drawRoundRect(track, h / 2, h / 2, fill)
                    val fr = frac.coerceIn(0f, 1f); val xf = x0 + fr * (x1 - x0)
                    // The fill is drawn only past 0.2 of the bar height and is at least h wide, so
                    // its rounded ends always form a full pill.
                    if (xf > x0 + h * 0.2f) { fill.shader = LinearGradient(x0, 0f, x1, 0f, grad, null, Shader.TileMode.CLAMP)
                        canvas.drawRoundRect(RectF(x0, track.top, maxOf(xf, x0 + h), track.bottom), h / 2, h / 2, fill); fill.shader = null }
                    // The percentage is truncated, so 99.9% reads 99%.
                    centred(canvas, (100 * frac).toInt().toString() + "%", right, yy, h * 0.6f, WHITE, semibold, align = Paint.Align.RIGHT)
                }
            }
            else -> { // analog bars | date panel
                // Design 0 lands here. The setter keeps design within 0..17, so no other index
                // reaches this branch from onDraw.
                val cw = width.toFloat(); val ch = height.toFloat()
                if (cw >= ch * 1.2f) {
                    val side = minOf(ch, cw * 0.5f)
                    analogRound(canvas, day, RectF(cw * 0.27f - side / 2, (ch - side) / 2, cw * 0.27f + side / 2, (ch + side) / 2), false)
                    dateBlock(canvas, day, RectF(cw * 0.5f, 0f, cw, ch))
                } else { val side = minOf(cw, ch * 0.55f); analogRound(canvas, day, RectF((cw - side) / 2, ch * 0.04f, (cw + side) / 2, ch * 0.04f + side), false); dateBlock(canvas, day, RectF(0f, ch * 0.04f + side, cw, ch)) }
            }
        }
        // Cleared after every design so mono never carries into the next drawing call.
        mono = false
    }

    override fun onDraw(canvas: Canvas) {
        // Clears to black before the size check, so a tiny view still shows black.
        canvas.drawColor(0xFF000000.toInt())
        // The shown time is the device clock plus offsetMs, in zone or the default zone.
        val now = (zone?.let { Calendar.getInstance(it) } ?: Calendar.getInstance()).apply { timeInMillis = System.currentTimeMillis() + offsetMs }
        val w = width.toFloat(); val h = height.toFloat()
        // Views smaller than 10 px in either direction are left black.
        if (w < 10f || h < 10f) return
        // Progress over 700 ms. For example, 350 ms after go() gives 0.5; with no transition it is
        // 1.
        val p = if (fromDesign < 0) 1f else ((System.currentTimeMillis() - transitionAt) / 700f).coerceIn(0f, 1f)
        if (p >= 1f) {
            // Ending the transition here is what stops the per-frame requests at the end of
            // onDraw.
            fromDesign = -1
            drawDesign(canvas, design, now, w, h)
            // With smooth on, the listed analog, orbit and gauge designs also ask for a redraw
            // after 33 ms, alongside the 40 ms tick.
            if (smooth && (design == 0 || design == 2 || design == 4 || design == 5 || design == 6 || design == 13 || design == 16 || design == 17)) postInvalidateDelayed(33)
            return
        }
        // cosine ease
        val ease = (1f - cos(p * Math.PI).toFloat()) / 2f
        when (transition) {
            0 -> { // fade + zoom
                // The old design fades while growing to 1.3×, and the new one fades in while
                // growing from 0.6× to full size.
                drawLayer(canvas, w, h, now, fromDesign, 1f - ease, s = 1f + ease * 0.3f)
                drawLayer(canvas, w, h, now, design, ease, s = 0.6f + ease * 0.4f)
            }
            1 -> { // zoom through
                // The old design shrinks to 0.6× as it fades, and the new one comes in from 1.4×
                // down to 1×.
                drawLayer(canvas, w, h, now, fromDesign, 1f - ease, s = 1f - ease * 0.4f)
                drawLayer(canvas, w, h, now, design, ease, s = 1.4f - ease * 0.4f)
            }
            2 -> { // pure fade crossfade
                drawLayer(canvas, w, h, now, fromDesign, 1f - ease)
                drawLayer(canvas, w, h, now, design, ease)
            }
            3 -> { // fade through black
                // The first half fades the old design out and the second half fades the new one
                // in. At p = 0.5 the alpha is 0 and drawLayer draws nothing.
                val (d, a) = if (p < 0.5f) fromDesign to (1f - p * 2f) else design to (p * 2f - 1f)
                drawLayer(canvas, w, h, now, d, a)
            }
            4 -> { // slide left
                // Both layers stay fully opaque and move together by the same eased offset, so the
                // new design pushes the old one off to the left.
                drawLayer(canvas, w, h, now, fromDesign, 1f, tx = -w * ease)
                drawLayer(canvas, w, h, now, design, 1f, tx = w * (1f - ease))
            }
            5 -> { // slide right
                drawLayer(canvas, w, h, now, fromDesign, 1f, tx = w * ease)
                drawLayer(canvas, w, h, now, design, 1f, tx = -w * (1f - ease))
            }
            6 -> { // slide up
                drawLayer(canvas, w, h, now, fromDesign, 1f, ty = -h * ease)
                drawLayer(canvas, w, h, now, design, 1f, ty = h * (1f - ease))
            }
            else -> { // slide down
                drawLayer(canvas, w, h, now, fromDesign, 1f, ty = h * ease)
                drawLayer(canvas, w, h, now, design, 1f, ty = -h * (1f - ease))
            }
        }
        // Keeps requesting frames until progress reaches 1.
        postInvalidateOnAnimation()
    }
}
