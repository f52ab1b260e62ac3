/*
 * Draws a map of 256-pixel raster tiles with the route, the destination and the own position on
 * top, and turns touches into pan, pinch-scale and twist-rotate changes. All view state lives in
 * the shared renderer: onTouchEvent writes its center, scale and rotation, then invalidates;
 * onDraw reads them back. Tiles missing from the memory cache are queued on the cache's download
 * executor, and coarser cached tiles fill the gap meanwhile. onSizeChanged must have set the
 * renderer's size before drawing is meaningful.
 */
package com.obtevan.myandroidauto.nav

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import app.map.LatLng
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * A zoomable, draggable and rotatable slippy map of raster tiles. Pinch to zoom, drag with one
 * finger to pan, twist with two fingers to rotate.
 *
 * Drawing state lives in [renderer]; tiles come from its [TileCache].
 */
class TileMapView(
    context: Context, attrs: AttributeSet?
) : View(context, attrs) {

    /** Builds the URL of a tile from zoom, x and y; defaults to OpenStreetMap tiles. */
    @Volatile
    var tileUrl: (z: Int, x: Int, y: Int) -> String = TileCache.OSM_TILES

    /**
     * The first callback uses post, so it can be called from any thread and still invalidates on
     * the UI thread. The second reads tileUrl on every call, so a later assignment is seen without
     * rebuilding the renderer.
     */
    val renderer = MapRenderer(context,
        { post { invalidate() } },
        { tileUrl })

    /** Called when a one-finger drag starts panning the map. */
    var onUserPan: (() -> Unit)? = null
    /** Fires the first time a two-finger twist rotates the map. */
    var onUserRotate: (() -> Unit)? = null

    /**
     * The last single-finger position. It is only updated once a drag has passed the slop, so the
     * first pan step includes the distance moved during the slop.
     */
    private var lastX = 0f
    private var lastY = 0f
    private var dragging = false
    // Two-finger twist tracking for user map rotation.
    private var twistAngle = 0f
    /**
     * Becomes true once one twist has passed 12 degrees since the second finger went down.
     */
    private var twisting = false

    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Scale is a canvas magnification on top of the integer zoom, clamped to a fixed
            // range: 3.0 × 1.5 = 4.5 becomes 3.6.
            renderer.scale = (renderer.scale * detector.scaleFactor).coerceIn(0.35f, 3.6f)
            invalidate(); return true
        }
    })
    // A pinch must not also pan; remember when a multitouch gesture ran.
    private var pinched = false

    /**
     * The fallback visible area and the corner projection in onDraw both depend on these sizes.
     */
    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        renderer.width = w
        renderer.height = h
    }

    override fun onDraw(canvas: Canvas) {
        val r = renderer
        // The map centre sits anchorY of the way down the visible area (whole view if unset or empty).
        val vis = r.visibleArea?.takeUnless { it.isEmpty } ?: android.graphics.Rect(0, 0, r.width, r.height)
        // This is the number of tiles per axis at this zoom, for example 8 at zoom 3.
        val n = 1 shl r.zoom
        val vcx = vis.exactCenterX()
        // With a visible area from 0 to 1000 and an anchorY of 0.7, the centre is drawn at y =
        // 700.
        val vcy = vis.top + vis.height() * r.anchorY
        // The offset puts the centre's world pixel on the anchor point, rounded to a whole pixel
        // so that every tile edge falls on an integer.
        val ox = floor(vcx - worldX(r.center.lon, r.zoom) + 0.5)
        val oy = floor(vcy - worldY(r.center.lat, r.zoom) + 0.5)
        canvas.drawColor(if (r.night) 0xFF14171B.toInt() else 0xFFE8E4DC.toInt())

        // Nothing to show yet: stay a flat map (no grey grid), but keep credited.
        if (r.location == null && r.route == null) {
            r.drawAttribution(canvas, vis)
            return
        }

        // Canvas-space bounds of the (possibly rotated and scaled) view, so only the needed tiles load.
        val cosR = Math.cos(Math.toRadians(r.rotation.toDouble()))
        val sinR = Math.sin(Math.toRadians(r.rotation.toDouble()))
        val zoomPx = (vcx).toDouble()
        val zoomPy = (vcy).toDouble()
        val invScale = 1.0 / r.scale
        var minWx = Double.MAX_VALUE; var maxWx = -Double.MAX_VALUE
        var minWy = Double.MAX_VALUE; var maxWy = -Double.MAX_VALUE
        // Bit 0 of corner picks the left or right edge and bit 1 picks the top or bottom. Each view
        // corner is rotated and divided by the scale around the pivot, which reverses the canvas
        // transforms below. With no rotation, a scale of 2 and a pivot of (500,700), corner (0,0)
        // maps to (250,350).
        for (corner in 0..3) {
            val x = if (corner and 1 == 0) 0.0 else r.width.toDouble()
            val y = if (corner and 2 == 0) 0.0 else r.height.toDouble()
            val dx = (x - zoomPx); val dy = (y - zoomPy)
            val wxs = (dx * cosR - dy * sinR) * invScale + zoomPx
            val wys = (dy * cosR + dx * sinR) * invScale + zoomPy
            if (wxs < minWx) minWx = wxs; if (wxs > maxWx) maxWx = wxs
            if (wys < minWy) minWy = wys; if (wys > maxWy) maxWy = wys
        }
        // Flooring keeps partial tiles: a left bound 10 px before the origin gives tile -1.
        val x0 = floor((minWx - ox) / 256).toInt()
        val x1 = floor((maxWx - ox) / 256).toInt()
        val y0 = floor((minWy - oy) / 256).toInt()
        val y1 = floor((maxWy - oy) / 256).toInt()

        // The save is held through tiles, route and markers, so all of them rotate and scale
        // together. The restore at the end leaves the attribution untransformed.
        canvas.save()
        if (r.rotation != 0f) canvas.rotate(-r.rotation, vcx, vcy)
        if (r.scale != 1f) canvas.scale(r.scale, r.scale, vcx, vcy)

        for (ty in y0..y1) {
            // Rows outside the world are skipped while columns wrap, because the map repeats only
            // horizontally.
            if (ty < 0 || ty >= n) continue
            val top = (oy + ty * 256).toFloat()
            for (tx in x0..x1) {
                // The column wraps into range: tx = -1 with n = 8 gives 7.
                val xx = ((tx % n) + n) % n
                val left = (ox + tx * 256).toFloat()
                r.tileDst.set(left, top, left + 256f, top + 256f)
                val tiles = r.tiles
                val zoom = r.zoom
                val key = tiles.style + "/" + zoom + "/" + xx + "/" + ty
                val hit = tiles.memory[key]
                if (hit == null) {
                    // Start a download unless one is already running or the tile failed recently.
                    val start = synchronized(tiles.inFlight) {
                        val until = tiles.failedUntil[key]
                        (until == null || System.currentTimeMillis() >= until) && tiles.inFlight.add(key)
                    }
                    if (start) tiles.downloads.execute { tiles.download(key, zoom, xx, ty) }
                }
                if (hit != null) canvas.drawBitmap(hit, null, r.tileDst, r.tilePaint)
                else {
                    // Fallback to a coarser cached tile so pans don't flash blank.
                    for (s in 1..2) {
                        // s steps back one or two zoom levels; the parent tile index is the child
                        // index shifted right by s.
                        val bz = r.zoom - s; if (bz < 0) break
                        val hit = r.tiles.memory[r.tiles.style + "/" + bz + "/" + (xx shr s) + "/" + (ty shr s)] ?: continue
                        // For s = 1, xx = 5 and ty = 2, the parent is (2,1) and sub = 128. fx =
                        // 128 and fy = 0 select the parent's top-right quarter, which is stretched
                        // over the full destination.
                        val sub = 256 shr s; val fx = (xx and ((1 shl s) - 1)) * sub; val fy = (ty and ((1 shl s) - 1)) * sub
                        r.tileSrc.set(fx, fy, fx + sub, fy + sub)
                        canvas.drawBitmap(hit, r.tileSrc, r.tileDst, r.tilePaint)
                        break
                    }
                }
            }
        }

        // Route, drawn as outline then line; each part goes out in one drawLines call per paint.
        val route = r.route
        if (route != null && route.size >= 2) {
            // World coordinates are recomputed only for a different route instance or zoom. Pan,
            // scale and rotation do not matter here, since ox and oy are added when the lines are
            // emitted.
            if (r.routeFor !== route || r.routeZoom != r.zoom) {
                r.routeFor = route; r.routeZoom = r.zoom
                r.routeXs = DoubleArray(route.size) { worldX(route[it].lon, r.zoom) }
                r.routeYs = DoubleArray(route.size) { worldY(route[it].lat, r.zoom) }
            }
            val o = r.routeOutline
            val pad = o.strokeWidth.toDouble()
            // The culling box is widened by the outline width, so strokes that poke into view from
            // just outside are still drawn.
            val ax0 = minWx - ox - pad; val ax1 = maxWx - ox + pad; val ay0 = minWy - oy - pad; val ay1 = maxWy - oy + pad
            val bounds = route.size - 1
            // A part starts at index 1 or at a start from [MapRenderer.routeParts] and ends just before the next one.
            val runStarts = (listOf(1) + r.routeParts.map { it.first }.sorted()).distinct()
            var p = 0; val palette = MapRenderer.PART_COLOURS; val line = r.routeLine
            for (start in runStarts) {
                val end = if (p + 1 < runStarts.size) runStarts[p + 1] - 1 else bounds
                // Colours follow the part's position in the sorted list and cycle through the
                // palette.
                val colour = palette[p % palette.size]
                p++
                if (end < start) continue
                var count = 0
                var px = r.routeXs[start - 1]; var py = r.routeYs[start - 1]
                for (k in start..end) {
                    val cx = r.routeXs[k]; val cy = r.routeYs[k]
                    // Skip vertices within 2 px of the last kept one, but always keep the part's last vertex.
                    if (k < end && Math.abs(cx - px) < 2.0 && Math.abs(cy - py) < 2.0) continue
                    // An edge that is culled still advances px and py, so the next kept edge
                    // starts at the skipped vertex.
                    if (max(px, cx) < ax0 || min(px, cx) > ax1 || max(py, cy) < ay0 || min(py, cy) > ay1) {
                        px = cx; py = cy; continue // edge entirely outside the visible box
                    }
                    // Each segment needs four floats, and the shared buffer doubles when it is
                    // short.
                    if (count + 4 > r.lines.size) r.lines = r.lines.copyOf(r.lines.size * 2)
                    r.lines[count++] = (px + ox).toFloat(); r.lines[count++] = (py + oy).toFloat()
                    r.lines[count++] = (cx + ox).toFloat(); r.lines[count++] = (cy + oy).toFloat()
                    px = cx; py = cy
                }
                if (count == 0) continue
                o.color = colour.first; line.color = colour.second
                // The outline goes first so that the narrower line lies on top of the same
                // segments.
                canvas.drawLines(r.lines, 0, count, o)
                canvas.drawLines(r.lines, 0, count, line)
            }
            // Leave the shared paints in a known state for the markers below.
            o.color = palette[0].first; line.color = palette[0].second
        }

        // Canvas position of a point at the current zoom.
        fun sx(p: LatLng) = (worldX(p.lon, r.zoom) + ox).toFloat()
        fun sy(p: LatLng) = (worldY(p.lat, r.zoom) + oy).toFloat()

        // The marker is drawn in the transformed canvas, so it stays fixed to its map position
        // under rotation and scale. The ring is drawn over the fill at the same radius.
        r.destination?.let { d ->
            canvas.drawCircle(sx(d), sy(d), 14f, r.destinationFill)
            canvas.drawCircle(sx(d), sy(d), 14f, r.ring)
        }

        // "You" arrow - triangle avoids generating a drawable per fix.
        r.location?.let { me ->
            val cx = sx(me); val cy = sy(me)
            // The bearing rotation adds to the map's counter-rotation, so the arrow points along
            // the bearing relative to the drawn map. Its tip sits 36 px from the centre, and the
            // circle below covers its base.
            r.bearing?.let { b ->
                canvas.save(); canvas.rotate(b.toFloat(), cx, cy)
                r.path.rewind(); r.path.moveTo(cx, cy - 36f); r.path.lineTo(cx - 12f, cy - 12f); r.path.lineTo(cx + 12f, cy - 12f); r.path.close()
                canvas.drawPath(r.path, r.locationFill); canvas.restore()
            }
            canvas.drawCircle(cx, cy, 16f, r.locationFill); canvas.drawCircle(cx, cy, 16f, r.ring)
        }

        canvas.restore()
        r.drawAttribution(canvas, vis)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val r = renderer
        // The scale detector sees every event before the twist and drag handling.
        scaler.onTouchEvent(e)
        // Two-finger twist (past a small threshold so a plain pinch doesn't also spin the map)
        // rotates the map; the first twist past the threshold notifies [onUserRotate].
        if (e.pointerCount >= 2) {
            // This is the angle of the line from pointer 0 to pointer 1, in degrees.
            val ang = Math.toDegrees(Math.atan2(
                (e.getY(1) - e.getY(0)).toDouble(), (e.getX(1) - e.getX(0)).toDouble()
            )).toFloat()
            when (e.actionMasked) {
                MotionEvent.ACTION_POINTER_DOWN -> { twistAngle = ang; twisting = false }
                MotionEvent.ACTION_MOVE -> {
                    // The delta is folded into the range -180 to 180. Going from -170 to 170 gives
                    // (340 + 540) % 360 - 180 = -20.
                    var d = ((ang - twistAngle) % 360f + 540f) % 360f - 180f   // signed delta
                    if (twisting) {
                        // Rotation wraps into the range 0 to 360: 5 - 10 gives 355. The baseline
                        // then moves, so each move applies only its own delta.
                        r.rotation = (((r.rotation - d) % 360f) + 360f) % 360f; twistAngle = ang; invalidate()
                    } else if (Math.abs(d) > 12f) {
                        twisting = true; twistAngle = ang
                        onUserRotate?.invoke()
                    }
                }
            }
        }
        // pinched stays set until the next ACTION_DOWN, so lifting back to one finger does not
        // start a pan.
        if (scaler.isInProgress || e.pointerCount > 1) { pinched = true; return true }
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { lastX = e.x; lastY = e.y; dragging = false; pinched = false; return true }
            MotionEvent.ACTION_MOVE -> if (!pinched) {
                val dx = lastX - e.x; val dy = lastY - e.y
                // A drag starts only when the Manhattan distance exceeds 12 px.
                if (!dragging && Math.abs(dx) + Math.abs(dy) <= 12) return true
                if (!dragging) onUserPan?.invoke()
                dragging = true
                // Pan moves the viewed point opposite the finger. Rotate the finger vector back
                // into map space, otherwise swiping right travels perpendicular once the map
                // has been turned.
                val a = Math.toRadians(r.rotation.toDouble())
                // The screen delta is rotated by the map rotation into world-pixel axes and divided
                // by the canvas scale, so the map keeps under the finger when pinched.
                val mx = (dx * Math.cos(a) - dy * Math.sin(a)) / r.scale
                val my = (dx * Math.sin(a) + dy * Math.cos(a)) / r.scale
                val wx = worldX(r.center.lon, r.zoom) + mx
                val wy = worldY(r.center.lat, r.zoom) + my
                // This is the inverse Web Mercator projection: world pixels at 256 × 2^zoom per
                // axis become latitude and longitude.
                r.center = LatLng(
                    Math.toDegrees(Math.atan(Math.sinh(Math.PI - 2.0 * Math.PI * wy / (256.0 * Math.pow(2.0, r.zoom.toDouble()))))),
                    wx / (256.0 * Math.pow(2.0, r.zoom.toDouble())) * 360.0 - 180.0)
                lastX = e.x; lastY = e.y
                invalidate(); return true
            }
        }
        // Every event is consumed, so this view keeps receiving the whole gesture.
        return true
    }
}
