/*
 * A point of the CompassGauge sphere after projection, written in place by the gauge's loops and by
 * J0.SphereProjection.project and J0.SphereProjection.projectWithFrame, then read at once, so no
 * point objects are made per frame. x and y are the position on the unit disc (x to the right, y
 * up; the gauge scales them by the dial radius around the centre) and z is the depth toward the
 * viewer: positive on the visible front half, negative behind the sphere.
 * J0.SphereProjection.projectWithFrame also fills the sphere's local frame at the point, used by
 * CompassGauge.drawRotatedText to lay text on the surface: (scaleX, skewY) is the projected unit
 * vector pointing east and (skewX, scaleY) the projected unit vector pointing north, both with y
 * up. At the front centre with no tilt they are the unit axes (scale 1, skew 0).
 */
package app.car;

public final class ProjectedPoint {
    public float x;
    public float y;
    public float z;
    public float scaleX = 1.0f;
    public float skewX;
    public float skewY;
    public float scaleY = 1.0f;

    public ProjectedPoint() {
    }

    @Override
    public String toString() {
        return "ProjectedPoint(x=" + x + ", y=" + y + ", z=" + z + ", scaleX=" + scaleX + ", skewX=" + skewX
                + ", skewY=" + skewY + ", scaleY=" + scaleY + ")";
    }
}
