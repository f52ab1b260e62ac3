package com.obtevan.myandroidauto.nav

import app.map.LatLng
import kotlin.math.hypot

/**
 * A route projected to local metres, for finding the nearest segment and positions along it.
 */
class RouteFollower(val points: List<LatLng>) {
    private val kx = Math.cos(Math.toRadians(points.firstOrNull()?.lat ?: 0.0)) * 111_320.0
    private val xs = DoubleArray(points.size) { points[it].lon * kx }
    private val ys = DoubleArray(points.size) { points[it].lat * 111_320.0 }
    // Metres from the first point to each point along the route.
    private val cumulative = DoubleArray(points.size).also { c ->
        for (i in 1 until points.size) c[i] = hypot(xs[i] - xs[i - 1], ys[i] - ys[i - 1]) + c[i - 1]
    }

    var lastIndex = 0

    /** Nearest segment, metres along the route, and metres off the route. */
    data class Fix(val segment: Int, val distance: Double, val offRouteBy: Double)

    /** Nearest point to ([x], [y]) on segments [lo]..[hi]. */
    fun search(x: Double, y: Double, lo: Int, hi: Int): Fix {
        var best = Double.MAX_VALUE
        var bestSegment = lo
        var bestStep = 0.0
        for (i in lo..hi) {
            val dx = xs[i + 1] - xs[i]
            val dy = ys[i + 1] - ys[i]
            val len2 = dx * dx + dy * dy
            val step = if (len2 == 0.0) 0.0
                       else (((x - xs[i]) * dx + (y - ys[i]) * dy) / len2).coerceIn(0.0, 1.0)
            val gap = hypot(x - (xs[i] + step * dx), y - (ys[i] + step * dy))
            if (gap < best) { best = gap; bestSegment = i; bestStep = step }
        }
        return Fix(bestSegment, cumulative[bestSegment] + (cumulative[bestSegment + 1] - cumulative[bestSegment]) * bestStep, best)
    }

    /** Metric x/y of the point [distance] metres along the route. */
    fun pointAt(distance: Double): Pair<Double, Double> {
        val d = distance.coerceIn(0.0, cumulative.lastOrNull() ?: 0.0)
        var lo = 0
        var hi = points.size - 1
        while (hi - lo > 1) { val m = (lo + hi) ushr 1; if (cumulative[m] <= d) lo = m else hi = m }
        val span = cumulative[hi] - cumulative[lo]
        val t = if (span > 0) (d - cumulative[lo]) / span else 0.0
        return Pair(
            xs[lo] + t * (xs[hi] - xs[lo]),
            ys[lo] + t * (ys[hi] - ys[lo]),
        )
    }

}
