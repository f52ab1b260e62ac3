/*
 * Holds the map view's state, paints and tile cache, and turns coordinates into screen pixels for
 * drawing. Callers set the center, zoom, viewport size, location, route and destination as plain
 * fields. The night flag switches the attribution colours at draw time. sx and sy project a LatLng
 * with Web Mercator at 256 px tiles, scaled by 2^zoom and shifted by an offset the caller
 * supplies.
 */
package com.obtevan.myandroidauto.nav

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import app.map.LatLng
import com.mycarconnect.car.R

/**
 * Draws the tile map with the route, the location and the destination markers.
 */
class MapRenderer(
    context: Context,
    invalidate: () -> Unit,
    /** Gives the current tile URL function, (zoom, x, y) -> URL; read for every tile loaded. */
    tileUrl: () -> (zoom: Int, x: Int, y: Int) -> String,
) {

    var visibleArea: Rect? = null
    var center: LatLng = LatLng(0.0, 0.0)
    var zoom: Int = 15
    var anchorY: Float = 0.5f
    /** Use the night colours. */
    var night: Boolean = false

    @JvmField
    var scale: Float = 1f
    @JvmField
    var rotation: Float = 0f

    /** Viewport size in px. */
    var width: Int = 0
    var height: Int = 0

    var location: LatLng? = null
    var bearing: Float? = null

    var route: List<LatLng>? = null

    var routeFor: List<LatLng>? = null

    val routeParts: List<Pair<Int, Any?>> = emptyList()

    val alternatives: List<List<LatLng>> = emptyList()

    var destination: LatLng? = null

    val routeOutline: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF1A4D8F.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 14f
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }
    /**
     * Copying routeOutline keeps its stroke style, with round joins and caps, and changes only the
     * colour and width; an 8 px line inside the 14 px outline leaves a 3 px border on each side.
     */
    val routeLine: Paint =
        Paint(routeOutline).apply { color = 0xFF4A90E2.toInt(); strokeWidth = 8f }

    val locationFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF1E88E5.toInt() }
    val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt(); style = Paint.Style.STROKE; strokeWidth = 4f
    }
    val destinationFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFD32F2F.toInt() }

    /** Map attribution drawn in the bottom-left corner. */
    private val attributionText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF333333.toInt(); textSize = 22f
    }
    private val attributionBackground = Paint().apply { color = 0xB3FFFFFF.toInt() }
    private val attribution = context.getString(R.string.map_attribution)

    val tiles = TileCache(context, RepaintAction(invalidate), TileUrlSource(tileUrl))

    // Scratch, reused across frames.
    val path = Path()
    val tilePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    val tileSrc = Rect()
    val tileDst = RectF()

    /** Zoom that [routeXs]/[routeYs] were projected at; -1 when none. */
    var routeZoom: Int = -1
    var routeXs: DoubleArray = DoubleArray(0)
    var routeYs: DoubleArray = DoubleArray(0)
    var lines: FloatArray = FloatArray(256)

    /**
     * Alternatives reuse the same round stroke style, at 12 px and 7 px, so they are thinner than
     * the main route's 14 px and 8 px.
     */
    private val alternativeOutline = Paint(routeOutline).apply { color = 0xFF6B7A88.toInt(); strokeWidth = 12f }
    private val alternativeLine = Paint(routeOutline).apply { color = 0xFFAEB9C4.toInt(); strokeWidth = 7f }

    // --- projection -------------------------------------------------------------------------
    // Standard Web-Mercator at 256px tiles, shifted by [offset].

    private fun sx(offset: Double, p: LatLng): Float =
        (Math.pow(2.0, zoom.toDouble()) * 256 * ((p.lon + 180.0) / 360.0) + offset).toFloat()

    private fun sy(offset: Double, p: LatLng): Float {
        // Latitude is clamped to ±85.0511°, where Mercator y reaches 0 and 1. The equator gives y
        // = (1 − ln 1/π)/2 = 0.5, so at zoom 15 it lands at 2^15·256·0.5 = 4,194,304 px before the
        // offset.
        val lat = Math.toRadians(p.lat.coerceIn(-85.0511, 85.0511))
        val y = (1 - Math.log(1 / Math.cos(lat) + Math.tan(lat)) / Math.PI) / 2
        return (Math.pow(2.0, zoom.toDouble()) * 256 * y + offset).toFloat()
    }

    fun drawAttribution(canvas: Canvas, rect: Rect) {
        // Colours are reassigned on every call, so flipping night takes effect at the next draw
        // without rebuilding the paints.
        attributionText.color = if (night) 0xFFCCCCCC.toInt() else 0xFF333333.toInt()
        attributionBackground.color = if (night) 0xB3000000.toInt() else 0xB3FFFFFF.toInt()
        val textWidth = attributionText.measureText(attribution)
        val x = rect.left + 12f
        val y = rect.bottom - 12f
        // The box reaches from textSize + 4 px above the baseline to 6 px below it, and 6 px past
        // the text on both sides. The baseline sits 12 px in from the rect's bottom-left corner.
        canvas.drawRect(
            x - 6f, y - attributionText.textSize - 4f, textWidth + x + 6f, y + 6f,
            attributionBackground,
        )
        canvas.drawText(attribution, x, y, attributionText)
    }

    /**
     * The first pair is the same outline and line colours that routeOutline and routeLine use.
     */
    companion object {
        /** Outline and line colours for route parts. */
        @JvmField
        val PART_COLOURS: List<Pair<Int, Int>> = listOf(
            Pair(0xFF1A4D8F.toInt(), 0xFF4A90E2.toInt()),
            Pair(0xFF8F4A00.toInt(), 0xFFFF9800.toInt()),
            Pair(0xFF1B5E20.toInt(), 0xFF4CAF50.toInt()),
            Pair(0xFF4A148C.toInt(), 0xFFAB47BC.toInt()),
            Pair(0xFF880E4F.toInt(), 0xFFF06292.toInt()),
            Pair(0xFF006064.toInt(), 0xFF26C6DA.toInt()),
            Pair(0xFF7F6000.toInt(), 0xFFFFD54F.toInt()),
        )
    }
}
