/*
 * Holds the state for animating a point on a TileMapView from fromPoint to toPoint. pointAt
 * computes the position for a given time from startTime and durationMillis. durationMillis starts
 * at 1000 ms and is separate from the duration passed in. The AdvanceTask updater is created with
 * this instance.
 */
package app.car.ui;

import app.map.LatLng;
import app.map.RoutePath;
import app.worker.AdvanceTask;

import com.obtevan.myandroidauto.nav.TileMapView;

import java.util.List;

import kotlin.ranges.RangesKt;

public final class TileMapAnimator {
    public final TileMapView mapView;
    public final long duration;
    public boolean enabled;
    public List points;
    public Float scale;
    public Float rotation;
    public LatLng fromPoint;
    public LatLng toPoint;
    public long startTime;
    public long lastUpdate;
    public double progress;
    public boolean running;
    public boolean finished;
    public long durationMillis;
    public final AdvanceTask updater;
    public long pausedAt;
    public RoutePath listener;
    /** Speed in km/h; the frame's route look-ahead grows with it, and above 8 the GPS bearing (rotation) counts. */
    public double speed;
    /** The last bearing the camera turned toward (route direction or GPS bearing); null until one is known. */
    public Float heading;

    public TileMapAnimator(TileMapView mapView, long duration) {
        this.mapView = mapView;
        this.duration = duration;
        this.enabled = true;
        this.durationMillis = 1000L;
        this.updater = new AdvanceTask(4, this);
    }

    /**
     * With no target the result is null, and with no origin the target itself is returned.
     * Otherwise a progress p gives from + (to - from) * p, so p = 0.5 is the midpoint.
     */
    public final LatLng pointAt(long now) {
        LatLng destinationNode = this.toPoint;
        if (destinationNode == null) {
            return null;
        }
        LatLng originNode = this.fromPoint;
        if (originNode == null) {
            return destinationNode;
        }
        // For example startTime 1000, durationMillis 1000 and now 1500 give a raw fraction of 0.5,
        // passed to RangesKt.coerceIn with bounds 0.0 and 1.0.
        double clampedProgress = RangesKt.coerceIn((double) (now - this.startTime) / (double) this.durationMillis, 0.0, 1.0);
        return new LatLng(originNode.lat + (destinationNode.lat - originNode.lat) * clampedProgress, originNode.lon + (destinationNode.lon - originNode.lon) * clampedProgress);
    }
}
