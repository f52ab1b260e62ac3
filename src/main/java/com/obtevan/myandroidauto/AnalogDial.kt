/*
 * Draws a single round gauge for either an rpm or a speed reading, in one of four looks picked by
 * the style key. Callers set target, colour, limit and style, then invalidate; onDraw eases the
 * private needle value toward the target, works out the reading's colour and digits once, and
 * hands them to one of the four dial painters. The painters share the same paints, rect and path,
 * and the helpers angle, arc, fillTo, words and figure. Each painter resets any paint property it
 * uses before drawing, so the order of the painters does not matter. The animation state lives in
 * needle and drawnAt, and drawing keeps re-posting itself until the needle reaches the target.
 */
package com.obtevan.myandroidauto

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.view.View
import com.obtevan.kalaamscar.screen.CarActivity
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Analogue gauge with several selectable styles. Angle 0 is at the right and
 * increases clockwise, like a normal gauge arc.
 */
class AnalogDial(
    car: CarActivity,
    scaleKey: String,
    private val label: String,
    private val unit: String,
) : View(car) {

    private val scale = if (scaleKey == "RPMA")
        Scale(max = 8000, minor = 500, major = 1000, sparse = 2000, divide = 1000, redline = 6000)
    else
        Scale(max = 160, minor = 10, major = 20, sparse = 40, divide = 1, redline = 0)

    /**
     * Shared by arc and by the needle style's tick marks, which set its colour and stroke width
     * before each draw.
     */
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.BUTT
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Centre alignment makes the x given to drawText the middle of the string, so every label is
     * centred on its point.
     */
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val heavy = Typeface.create("sans-serif-black", Typeface.NORMAL)
    private val rect = RectF()
    /**
     * Reused on every frame; needleDial resets it before building the pointer.
     */
    private val pointer = Path()

    /**
     * White means un-flagged, and the reading is then drawn in green instead.
     */
    var colour = Color.WHITE
    /**
     * Null means there is no reading: the digits show "--" in grey, and the needle eases back to
     * 0.
     */
    var target: Double? = null
    /** Overrides the scale's own red-line when positive. */
    var limit = 0
    /**
     * The value actually drawn, which trails target. Every style reads it, never target directly.
     */
    private var needle = 0f
    /**
     * Uptime of the last animated frame. 0 means the dial is at rest, so the next frame takes a
     * fixed first step.
     */
    private var drawnAt = 0L
    /** The style every dial starts from, until another is picked. */
    var style = "ring"

    /**
     * The red start must lie strictly inside the scale. The speed scale with limit 0 gives redFrom
     * 0, and a limit of 200 on it is past 160, so both give no red zone.
     */
    private val hasRed: Boolean
        get() = redFrom in 1 until scale.max

    private val redFrom: Int
        get() = limit.takeIf { it > 0 } ?: scale.redline

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat();
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return

        val now = SystemClock.uptimeMillis()
        // This is the share of the remaining gap to close this frame, which is elapsed time over
        // 300 ms, capped at 1. A 16 ms frame gives about 0.053, and the first frame after rest
        // uses 0.1.
        val seconds = if (drawnAt == 0L) .1f else ((now - drawnAt) / 300f).coerceIn(0f, 1f)
        drawnAt = now
        // Clamping pins a reading above the scale at its maximum, so the needle never runs past
        // the arc's end.
        val value = (target ?: 0.0).toFloat().coerceIn(0f, scale.max.toFloat())
        needle += (value - needle) * seconds

        // This checks the unclamped target, so a reading over the scale's maximum still counts as
        // past the red-line.
        val hot = target != null && hasRed && target!! >= redFrom
        // A colour-flagged gauge keeps its flag colour; an un-flagged one drives in green.
        val value_colour = when {
            // A missing reading wins first, then the red-line, then the flag colour.
            target == null -> 0xFF6B7280.toInt()
            hot -> 0xFFFF3B3B.toInt()
            colour == Color.WHITE -> 0xFF00E5A0.toInt()
            else -> colour
        }
        val digits = when {
            target == null -> "--"
            // Readings on the rpm scale are rounded to the nearest 10, so 2346 becomes 234.6, then
            // 235, then 2350. Speed is rounded to a whole number.
            scale.max > 1000 -> (pretty(target!! / 10) * 10).toString()
            else -> pretty(target!!).toString()
        }
        // This is 6% of the shorter side, but never under 10 dp. For 300 by 200 px at density 2,
        // 12 px is raised to 20 px.
        val unitSize = (minOf(w, h) * .06f).coerceAtLeast(resources.displayMetrics.density * 10f)
        val labelText = label.uppercase(Locale.ROOT)

        // An unknown style key falls back to the ring.
        when (style) {
            "needle" -> needleDial(canvas, w, h, value_colour, digits, unitSize, labelText)
            "giant" -> giantDial(canvas, w, h, value_colour, digits, unitSize, labelText)
            "blocks" -> ledDial(canvas, w, h, value_colour, digits, unitSize, labelText)
            else -> ringDial(canvas, w, h, value_colour, digits, unitSize, labelText)
        }

        // Redrawing continues while the gap exceeds max/3000, which is about 2.7 rpm or 0.05 on
        // the speed scale. After that the needle snaps and drawnAt is cleared, so the next change
        // starts fresh.
        if (abs(value - needle) > scale.max / 3000f) postInvalidateOnAnimation() else {
            needle = value; drawnAt = 0L
        }
    }

    private fun words(canvas: Canvas, value: String, x: Float, y: Float, size: Float, value_colour: Int) {
        text.typeface = Typeface.DEFAULT_BOLD
        text.textSize = size
        text.color = value_colour
        canvas.drawText(value, x, y, text)
    }

    /**
     * Scales the size down in proportion when the text is wider than fit. A 60 px string measuring
     * 300 against a fit of 200 is redrawn at 40 px.
     */
    private fun figure(canvas: Canvas, value: String, x: Float, y: Float, size: Float, fit: Float, value_colour: Int) {
        text.typeface = heavy
        text.textSize = size
        val measured = text.measureText(value)
        text.textSize = if (measured > fit) size * fit / measured else size
        text.typeface = heavy
        text.color = value_colour
        canvas.drawText(value, x, y, text)
    }

    /**
     * Angles are in degrees, clockwise from the right. A sweep that is empty or reversed draws
     * nothing, which fillTo relies on when the needle sits at 0.
     */
    private fun arc(x: Float, y: Float, radius: Float, from: Float, to: Float, width: Float, value_colour: Int, canvas: Canvas) {
        if (to <= from) return
        rect.set(x - radius, y - radius, x + radius, y + radius)
        line.color = value_colour
        line.strokeWidth = width
        canvas.drawArc(rect, from, to - from, false, line)
    }

    /**
     * Maps a value linearly onto the sweep. On the speed scale with start 150 and range 240, the
     * value 80 gives 270, which is straight up.
     */
    private fun angle(value: Float, start: Float, range: Float): Float {
        val v = value.coerceIn(0f, scale.max.toFloat())
        return start + (v / scale.max) * range
    }

    /**
     * Draws the reached part in the reading's colour up to the red-line and in red beyond it. With
     * no red-line, red is the arc's end and reached can never exceed it.
     */
    private fun fillTo(x: Float, y: Float, radius: Float, width: Float, start: Float, range: Float, value_colour: Int, canvas: Canvas) {
        val reached = angle(needle, start, range)
        val red = if (hasRed) angle(redFrom.toFloat(), start, range) else start + range
        arc(x, y, radius, start, min(reached, red), width, value_colour, canvas)
        if (reached > red) arc(x, y, radius, red, reached, width, 0xFFFF3B3B.toInt(), canvas)
    }

    private fun ringDial(canvas: Canvas, w: Float, h: Float, value_colour: Int, digits: String, unitSize: Float, labelText: String) {
        val start = 150f
        val range = 240f
        val gap = unitSize
        // The dial needs about 1.74 radii of height below the label band. With h 300 and gap 18
        // this gives about 156.9, and a width of 400 allows 188, so the height sets the radius.
        val available = (h - gap * 1.5f) / 1.74f
        val radius = min(w / 2f * .94f, available)
        val top = (h - (gap * 1.45f) - radius * 1.74f) / 2f
        val hub_y = top + gap * 1.45f + radius
        val tick = radius * .17f
        // Insetting by half the stroke keeps the band's outer edge on the radius.
        val dial = radius - tick / 2f
        words(canvas, labelText, w / 2f, top + gap, gap, Color.WHITE)
        // The track, the dark red zone and then the fill are drawn in that order, so each later
        // layer paints over the earlier ones.
        arc(w / 2f, hub_y, dial, start, start + range, tick, 0xFF242424.toInt(), canvas)
        if (hasRed) arc(w / 2f, hub_y, dial, angle(redFrom.toFloat(), start, range), start + range, tick, 0xFF5C1414.toInt(), canvas)
        fillTo(w / 2f, hub_y, dial, tick, start, range, value_colour, canvas)
        // step includes the end, so 8000 in steps of 2000 labels 0, 2, 4, 6 and 8.
        step(0, scale.max, scale.sparse) { value ->
            val a = angle(value.toFloat(), start, range)
            val hot = hasRed && value >= redFrom
            words(canvas, (value / scale.divide).toString(), circlePointX(w / 2f, radius * .7f, a), circlePointY(hub_y, radius * .7f, a) + radius * .05f, radius * .13f, if (hot) 0xFFFF3B3B.toInt() else Color.WHITE)
        }
        figure(canvas, digits, w / 2f, hub_y + radius * .22f, radius * .66f, radius * 1.02f, value_colour)
        words(canvas, unit, w / 2f, hub_y + radius * .66f, tick, Color.WHITE)
    }

    private fun needleDial(canvas: Canvas, w: Float, h: Float, value_colour: Int, digits: String, unitSize: Float, labelText: String) {
        val start = 150f
        val range = 240f
        val gap = unitSize
        val available = (h - gap * 1.5f) / 1.74f
        val radius = min(w / 2f * .96f, available)
        val top = (h - (gap * 1.45f) - radius * 1.74f) / 2f
        val hub_y = top + gap * 1.45f + radius
        words(canvas, labelText, w / 2f, top + gap, gap, Color.WHITE)
        if (hasRed) arc(w / 2f, hub_y, radius * .97f, angle(redFrom.toFloat(), start, range), start + range, radius * .06f, 0xFFFF3B3B.toInt(), canvas)
        step(0, scale.max, scale.minor) { value ->
            val a = angle(value.toFloat(), start, range)
            // On the rpm scale, ticks fall every 500 and only multiples of 1000 are major, so they
            // are longer and labelled.
            val major = value % scale.major == 0
            // This colour is also passed to the label drawn for the same tick.
            line.color = if (hasRed && value >= redFrom) 0xFFFF3B3B.toInt() else Color.WHITE
            line.strokeWidth = radius * if (major) .04f else .018f
            canvas.drawLine(circlePointX(w / 2f, radius * .93f, a), circlePointY(hub_y, radius * .93f, a), circlePointX(w / 2f, radius * if (major) .79f else .86f, a), circlePointY(hub_y, radius * if (major) .79f else .86f, a), line)
            if (major) words(canvas, (value / scale.divide).toString(), circlePointX(w / 2f, radius * .64f, a), circlePointY(hub_y, radius * .64f, a) + radius * .055f, radius * .155f, line.color)
        }
        val a = angle(needle, start, range)
        // This is a sideways offset at a right angle to the needle, giving the base half-width of
        // 0.035 radius.
        val sidewaysX = cos(Math.toRadians((a + 90.0))).toFloat() * radius * .035f
        val sidewaysY = sin(Math.toRadians((a + 90.0))).toFloat() * radius * .035f
        // A negative radius puts the tail 0.1 radius behind the hub, on the opposite side from the
        // tip.
        val tail_x = circlePointX(w / 2f, -radius * .1f, a); val tail_y = circlePointY(hub_y, -radius * .1f, a)
        pointer.reset()
        pointer.moveTo(circlePointX(w / 2f, radius * .86f, a), circlePointY(hub_y, radius * .86f, a))
        pointer.lineTo(tail_x + sidewaysX, tail_y + sidewaysY); pointer.lineTo(tail_x - sidewaysX, tail_y - sidewaysY); pointer.close()
        fill.color = value_colour
        canvas.drawPath(pointer, fill)
        fill.color = Color.WHITE
        // The hub disc is drawn after the pointer so it covers the pointer's base.
        canvas.drawCircle(w / 2f, hub_y, radius * .07f, fill)
        figure(canvas, digits, w / 2f, hub_y + radius * .54f, radius * .4f, radius * .72f, value_colour)
        words(canvas, unit, w / 2f, hub_y + radius * .71f, radius * .14f, Color.WHITE)
    }

    private fun giantDial(canvas: Canvas, w: Float, h: Float, value_colour: Int, digits: String, unitSize: Float, labelText: String) {
        // The sweep is a half circle from the left, over the top, to the right, which needs only
        // about 1.56 radii of height.
        val start = 180f
        val range = 180f
        val gap = unitSize
        val available = (h - gap * 1.5f) / 1.56f
        val radius = min(w / 2f * .92f, available)
        val top = (h - (gap * 1.5f) - radius * 1.56f) / 2f
        val hub_y = top + gap * 1.5f + radius
        val width = radius * .15f
        val dial = radius - width / 2f
        words(canvas, labelText, w / 2f, top + gap, gap, Color.WHITE)
        arc(w / 2f, hub_y, dial, start, start + range, width, 0xFF242424.toInt(), canvas)
        if (hasRed) arc(w / 2f, hub_y, dial, angle(redFrom.toFloat(), start, range), start + range, width, 0xFF5C1414.toInt(), canvas)
        fillTo(w / 2f, hub_y, dial, width, start, range, value_colour, canvas)
        step(0, scale.max, scale.sparse) { value ->
            val a = angle(value.toFloat(), start, range)
            line.color = if (hasRed && value >= redFrom) 0xFFFF3B3B.toInt() else Color.WHITE
            line.strokeWidth = radius * .022f
            canvas.drawLine(circlePointX(w / 2f, radius * .83f, a), circlePointY(hub_y, radius * .83f, a), circlePointX(w / 2f, radius * .77f, a), circlePointY(hub_y, radius * .77f, a), line)
        }
        figure(canvas, digits, w / 2f, hub_y + radius * .2f, radius * .84f, radius * 1.3f, value_colour)
        words(canvas, "0", w / 2f - dial, hub_y + radius * .17f, radius * .14f, Color.WHITE)
        // The end label sits inside the red zone whenever one exists, so it is drawn red.
        words(canvas, (scale.max / scale.divide).toString(), w / 2f + dial - radius * .02f, hub_y + radius * .17f, radius * .14f, if (hasRed) 0xFFFF3B3B.toInt() else Color.WHITE)
        words(canvas, unit, w / 2f, hub_y + radius * .52f, radius * .2f, Color.WHITE)
    }

    /**
     * Splits the sweep into 32 segments of 7.5 degrees, each trimmed by 0.9 degrees on both sides
     * to leave gaps.
     */
    private fun ledDial(canvas: Canvas, w: Float, h: Float, value_colour: Int, digits: String, unitSize: Float, labelText: String) {
        val start = 150f
        val range = 240f
        val gap = unitSize
        val available = (h - gap * 1.5f) / 1.74f
        val radius = min(w / 2f * .94f, available)
        val top = (h - (gap * 1.45f) - radius * 1.74f) / 2f
        val hub_y = top + gap * 1.45f + radius
        val width = radius * .2f
        val dial = radius - width / 2f
        words(canvas, labelText, w / 2f, top + gap, gap, Color.WHITE)
        for (block in 0 until 32) {
            val a = start + block * (range / 32f)
            // Each segment is judged at its middle value. On the rpm scale, segment 0 is 125 and
            // segment 11 is 2875, so a needle at 3000 lights segments 0 to 11.
            val value = (block + .5f) * scale.max / 32
            val hot = hasRed && value >= redFrom
            arc(w / 2f, hub_y, dial, a + .9f, a + range / 32f - .9f, width, if (value <= needle) (if (hot) 0xFFFF3B3B.toInt() else value_colour) else (if (hot) 0xFF5C1414.toInt() else 0xFF242424.toInt()), canvas)
        }
        step(0, scale.max, scale.sparse) { value ->
            val a = angle(value.toFloat(), start, range)
            words(canvas, (value / scale.divide).toString(), circlePointX(w / 2f, radius * .67f, a), circlePointY(hub_y, radius * .67f, a) + radius * .045f, radius * .12f, if (hasRed && value >= redFrom) 0xFFFF3B3B.toInt() else Color.WHITE)
        }
        figure(canvas, digits, w / 2f, hub_y + radius * .21f, radius * .62f, radius * .96f, value_colour)
        words(canvas, unit, w / 2f, hub_y + radius * .64f, radius * .17f, Color.WHITE)
    }

    /** Runs [action] for every value from [from] up to [to] in steps of [step]. */
    private fun step(from: Int, to: Int, step: Int, action: (Int) -> Unit) {
        // A step of zero or less would never reach the end, so it is rejected with an
        // IllegalArgumentException.
        require(step > 0) { "Step must be positive, was: $step." }
        var value = from
        while (value <= to) {
            action(value)
            value += step
        }
    }

    /**
     * Math.round on a Double rounds halves upward, so 87.5 becomes 88.
     */
    private fun pretty(value: Double): Long = Math.round(value)

    /**
     * The fields are the maximum, the minor-tick, major-tick and label spacings, the divisor for
     * label text, and the red-line, where 0 means none.
     */
    private class Scale(val max: Int, val minor: Int, val major: Int, val sparse: Int, val divide: Int, val redline: Int)

    companion object {
        /** Selectable gauge styles, as style key to display name. */
        val STYLES = listOf(
            "ring" to "Bold Ring",
            "needle" to "Sport Needle",
            "blocks" to "LED Blocks",
            "giant" to "Giant Number",
        )

        /** True for the tile ids drawn as an analogue dial (the speed and rpm dials). */
        @JvmStatic fun isDial(id: String): Boolean = id in app.car.Presets.dialPids

        // Screen y grows downward, so adding the sine makes larger angles run clockwise. A
        // negative radius gives the opposite point.
        private fun circlePointX(x: Float, radius: Float, degrees: Float): Float = x + radius * cos(Math.toRadians(degrees.toDouble())).toFloat()
        private fun circlePointY(y: Float, radius: Float, degrees: Float): Float = y + radius * sin(Math.toRadians(degrees.toDouble())).toFloat()
    }
}
