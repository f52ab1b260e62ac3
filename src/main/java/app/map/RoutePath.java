/*
 * Projects a LatLng polyline onto flat local metres once, scaling longitude by the cosine of the
 * first point's latitude, and precomputes cumulative distances so later queries need no
 * trigonometry. pointAtDistance turns a distance along the route into a metre position by binary
 * search over those distances. nearestPoint goes the other way, snapping a metre position to its
 * closest segment and reporting how far along the route that lies. Both read arrays filled once by
 * the constructor, so they stay parallel to points only while the list is left unchanged.
 */
package app.map;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

/** A polyline projected to local metres, with cumulative distances along it. */
public final class RoutePath {
    /** LatLng points of the polyline. */
    public final List points;
    /** Longitude metres per degree at the first point's latitude. */
    public final double lonScale;
    /** X coordinates in local metres, parallel to [points]. */
    public final double[] xMeters;
    /** Y coordinates in local metres, parallel to [points]. */
    public final double[] yMeters;
    /** Cumulative distances from the start in metres (index 0 = 0). */
    public final double[] distances;
    public int index;

    public RoutePath(List points) {
        this.points = points;
        LatLng first = (LatLng) CollectionsKt.firstOrNull(points);
        // At latitude 60 the cosine is 0.5, so one degree of longitude becomes 55660 m; a null
        // first point falls back to latitude 0 and the full 111320.
        this.lonScale = Math.cos(Math.toRadians(first != null ? first.lat : 0.0)) * 111320.0;
        int size = points.size();
        double[] xs = new double[size];
        for (int i = 0; i < size; i++) {
            xs[i] = ((LatLng) this.points.get(i)).lon * this.lonScale;
        }
        this.xMeters = xs;
        int ySize = this.points.size();
        double[] ys = new double[ySize];
        for (int i = 0; i < ySize; i++) {
            ys[i] = ((LatLng) this.points.get(i)).lat * 111320.0;
        }
        this.yMeters = ys;
        double[] cumulative = new double[this.points.size()];
        int count = this.points.size();
        // Each entry adds the straight-line length of the segment ending there; two points 0.001
        // degrees of latitude apart give distances [0, 111.32].
        for (int i = 1; i < count; i++) {
            cumulative[i] =
                    Math.hypot(
                                    this.xMeters[i] - this.xMeters[i - 1],
                                    this.yMeters[i] - this.yMeters[i - 1])
                            + cumulative[i - 1];
        }
        this.distances = cumulative;
    }

    /**
     * The position this many metres along the route, interpolated between its bracketing points
     * (clamped to the ends).
     */
    public final I0.b_2 pointAtDistance(double distance) {
        double[] cumulative = this.distances;
        Double total = cumulative.length == 0 ? null : Double.valueOf(cumulative[cumulative.length - 1]);
        double clamped =
                RangesKt.coerceIn(distance, 0.0, total != null ? total.doubleValue() : 0.0);
        int hi = this.points.size() - 1;
        int lo = 0;
        // Keeps cumulative[lo] <= clamped while narrowing to adjacent indices; for distances [0,
        // 100, 250] and 175 it ends with lo 1, hi 2 and fraction 0.5. A single point leaves lo and
        // hi both 0.
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (cumulative[mid] <= clamped) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        double end = cumulative[hi];
        double start = cumulative[lo];
        double span = end - start;
        // A zero-length segment from repeated points gives span 0, so the start vertex is returned
        // instead of dividing by zero.
        double fraction = span > 0.0 ? (clamped - start) / span : 0.0;
        double[] xs = this.xMeters;
        Double x = Double.valueOf(((xs[hi] - xs[lo]) * fraction) + xs[lo]);
        double[] ys = this.yMeters;
        return new I0.b_2(
                x,
                Double.valueOf(((ys[hi] - ys[lo]) * fraction) + ys[lo]));
    }

    /** Closest point on the polyline with a start index >= from, ending no later than to. */
    public final SegmentHit nearestPoint(double x, double y, int from, int to) {
        double dist;
        double t;
        double best = Double.MAX_VALUE;
        int bestIndex = from;
        double bestT = 0.0;
        int i = from;
        // The segment starting at i ends at i + 1, so to must be at most points.size() - 2. Strict
        // less-than keeps the earliest segment when distances tie.
        while (i <= to) {
            int next = i + 1;
            double dx = this.xMeters[next] - this.xMeters[i];
            double dy = this.yMeters[next] - this.yMeters[i];
            double lengthSq = (dy * dy) + (dx * dx);
            // t is the query's projection onto the segment as a fraction of its length, passed to
            // n with limits 0 and 1; a zero-length segment uses its start vertex.
            if (lengthSq == 0.0) {
                t = 0.0;
            } else {
                t =
                        RangesKt.coerceIn(
                                (((y - this.yMeters[i]) * dy) + ((x - this.xMeters[i]) * dx))
                                        / lengthSq,
                                0.0,
                                1.0);
            }
            dist =
                    Math.hypot(
                            x - ((this.xMeters[i] + (dx * t)) + 0.0),
                            y - (this.yMeters[i] + (dy * t)));
            if (dist < best) {
                bestIndex = i;
                best = dist;
                bestT = t;
            }
            if (i == to) {
                break;
            }
            i = next;
        }
        double[] cumulative = this.distances;
        double start = cumulative[bestIndex];
        // The along distance interpolates inside the winning segment: start 100 m, end 250 m and t
        // 0.2 give 130 m.
        return new SegmentHit(bestIndex, ((cumulative[bestIndex + 1] - start) * bestT) + start, best);
    }
}
