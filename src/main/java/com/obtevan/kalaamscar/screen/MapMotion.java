package com.obtevan.kalaamscar.screen;

import app.map.LatLng;
import com.obtevan.myandroidauto.nav.RouteFollower;
import com.obtevan.myandroidauto.nav.TileMapView;

import java.util.List;

import kotlin.ranges.RangesKt;

/**
 * Map motion state: the drawn position glides from where it was ({@link #from}) to the latest target ({@link #to})
 * instead of jumping to each new point.
 */
public final class MapMotion {
    public RouteFollower follower;
    public List followerFor;
    // Glide start point; null until there is a previous position to glide from.
    public LatLng from;
    public long glideStartAt;
    public Float gpsBearing;
    public Float heading;
    public long lastFixAt;
    public long lastFrameAt;
    public boolean navigating;
    public boolean scheduled;
    public double speedKmh;
    // Glide target; null until the first position is known.
    public LatLng to;
    public final TileMapView map;
    public final long frameMs;
    public boolean following;
    public long glideMs;
    public final Runnable frame;

    public MapMotion(TileMapView map, long frameMs) {
        this.map = map;
        this.frameMs = frameMs;
        // A new motion starts with the default glide length of one second.
        following = true;
        glideMs = 1000L;
        frame = new Beeper$$ExternalSyntheticLambda0(9, this);
    }

    /** Position to draw at time {@code now}: linear glide from {@link #from} to {@link #to} over {@link #glideMs}. */
    public final LatLng shownLocation(long now) {
        LatLng to = this.to;
        if (to == null) {
            return null;
        }
        LatLng from = this.from;
        if (from == null) {
            // With no start point there is nothing to glide from, so the target is drawn directly.
            return to;
        }
        // Clamped, so before glideStartAt the point stays at from and after glideMs it stays at
        // to; 500 ms into a 1000 ms glide gives the midpoint.
        double progress = RangesKt.coerceIn((double) (now - glideStartAt) / glideMs, 0.0, 1.0);
        return new LatLng((to.lat - from.lat) * progress + from.lat, (to.lon - from.lon) * progress + from.lon);
    }
}
