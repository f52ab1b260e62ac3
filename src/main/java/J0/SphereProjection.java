package J0;

import app.car.ProjectedPoint;

import kotlin.ranges.RangesKt;

/**
 * The projection math of the CompassGauge sphere: where a compass mark lies relative to the
 * heading, how much it fades towards the rim, and its place and local frame on the tilted sphere.
 */
public final class SphereProjection {
    private SphereProjection() {
    }

    /**
     * Longitude of a compass mark relative to the heading, in degrees wrapped into [-180, 180),
     * so the mark at the current heading lies at the front centre (0): with heading 90, mark 90
     * gives 0 and mark 0 gives -90.
     */
    public static float markLongitude(int angle, float heading) {
        return ((angle - heading) % 360.0f + 540.0f) % 360.0f - 180.0f;
    }

    /**
     * Opacity factor, 0 to 1, for a mark at the given depth on the compass sphere: 1 at the front
     * and fading out linearly as the depth drops below 0.4 towards the rim (depth 0).
     */
    public static float depthFade(float depth) {
        return RangesKt.coerceIn(depth / 0.4f, 0.0f, 1.0f);
    }

    /**
     * Projects the point at the given longitude and latitude (radians) of the unit sphere, tilted
     * about the horizontal axis by the angle whose cosine and sine are given, into point: x to the
     * right, y up and z, the depth, towards the viewer. Longitude 0 and latitude 0 at no tilt give
     * (0, 0, 1), the front centre. This is the projection the CompassGauge loops use.
     */
    public static void project(double longitude, double latitude, double cos, double sin, ProjectedPoint point) {
        double cosLat = Math.cos(latitude);
        double sinLat = Math.sin(latitude);
        double cosLon = Math.cos(longitude);
        double sinLon = Math.sin(longitude);
        point.x = (float) (sinLon * cosLat);
        point.y = (float) ((cosLat * cosLon * sin) + (sinLat * cos));
        point.z = (float) ((cosLat * cosLon * cos) - (sinLat * sin));
    }

    /**
     * Projects like project and also stores the sphere's local frame at that point for drawing text on
     * the surface: (scaleX, skewY) is the projected unit vector pointing east (growing longitude)
     * and (skewX, scaleY) the projected unit vector pointing north (growing latitude), both with y
     * up. At the front centre with no tilt both are the unit axes, so text is drawn unscaled there
     * and foreshortened towards the rim.
     */
    public static void projectWithFrame(double longitude, double latitude, double cos, double sin, ProjectedPoint point) {
        project(longitude, latitude, cos, sin, point);
        double cosLat = Math.cos(latitude);
        double sinLat = Math.sin(latitude);
        double cosLon = Math.cos(longitude);
        double sinLon = Math.sin(longitude);
        point.scaleX = (float) cosLon;
        point.skewY = (float) (-sinLon * sin);
        point.skewX = (float) (-sinLon * sinLat);
        point.scaleY = (float) ((-sinLat * cosLon * sin) + (cosLat * cos));
    }
}
