/*
 * Immutable result of a nearest-point search on a RoutePath: the start index of the winning
 * segment, the matching distance along the route and the gap to the query point.
 */
package app.map;

/** A point found by [nearestPoint], expressed as a distance along the route. */
public final class SegmentHit {
    /** The LatLng index of the segment's start vertex. */
    public final int index;
    /** Distance along the route of the found point, in metres. */
    public final double along;
    /** Closest distance from the query point to the found point, in metres. */
    public final double distance;

    public SegmentHit(int index, double along, double distance) {
        this.index = index;
        this.along = along;
        this.distance = distance;
    }
}
