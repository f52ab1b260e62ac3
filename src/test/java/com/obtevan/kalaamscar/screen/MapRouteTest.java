/*
 * Tests the car screen's map pane against the linked phone. setUp puts the phone on the map
 * layout, grants fine location and turns GPS on, all before a test calls start(). fix() injects
 * GPS fixes through the shadow LocationManager. The tests then check four things: the phone's
 * route is drawn and followed segment by segment, a drag is scaled by the pinch zoom, the nav
 * buttons send requests to the phone, and a fix is posted to /carfix. Helpers find views by tag or
 * by text, and project a position onto the route.
 */
package com.obtevan.kalaamscar.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.map.LatLng;
import app.map.RoutePath;
import com.obtevan.kalaamscar.Host;
import com.obtevan.myandroidauto.nav.MapRenderer;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The map pane with the phone's route, the nav buttons and the car's GPS fix sent to the phone. */
public class MapRouteTest extends LinkedScreen {
    @Before
    public void setUp() throws Exception {
        Host.phone("POST", "/_standin/state", new JSONObject().put("layout", "map").toString());
        // The user allowed the location permission; the head unit's GPS is on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission and the enabled provider are both set before start(), so they are in
        // place whenever the app asks for location updates.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A GPS fix as the head unit's receiver gives it, to the listener the app registered. */
    private static void fix(double lat, double lon) {
        // Accuracy of 5 m, and both timestamps taken from the current clocks, so the fix reads as
        // fresh.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivers the fix to the listeners registered with the shadow LocationManager, which is
        // how the app receives it.
        shadowOf(locationManager()).simulateLocation(l);
    }

    /**
     * Searches the whole decor view, so tagged views anywhere in the window are found.
     */
    private View tag(String tag) {
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    @Test
    public void routeFromPhoneIsDrawnAndFollowed() throws Exception {
        start();
        // No fix yet: the map pane says so.
        assertTrue(Host.runUntil(3, this::anyPillShown));
        tag("navStart").performClick();
        // The phone's route has exactly four points, giving three segments: a–b, b–c and c–d.
        assertTrue("route drawn", Host.runUntil(10, () -> activity.map.getRenderer().getRoute() != null
                && activity.map.getRenderer().getRoute().size() == 4));
        List<LatLng> route = activity.map.getRenderer().getRoute();
        assertEquals(51.5007, route.get(0).lat, 1e-6);
        assertEquals(-0.1246, route.get(0).lon, 1e-6);
        assertTrue(Host.phoneRequests("/nav/start").size() > 0);

        // Near the route's first segment, then near its last one: the car moves along the route.
        LatLng a = route.get(0), b = route.get(1), c = route.get(2), d = route.get(3);
        // The midpoint of the first segment, a–b.
        fix((a.lat + b.lat) / 2, (a.lon + b.lon) / 2);
        assertTrue("first fix drawn", Host.runUntil(5, () -> near(activity.map.getRenderer().getLocation(), (a.lat + b.lat) / 2, (a.lon + b.lon) / 2)));
        RoutePath path = activity.mapMotion.listener;
        assertNotNull(path);
        // The index counts segments from zero: 0 is a–b here, and 2 below is c–d.
        assertEquals(0, path.index);
        double along1 = along(path, activity.map.getRenderer().getLocation());
        fix((c.lat + d.lat) / 2, (c.lon + d.lon) / 2);
        assertTrue("glides to the second fix", Host.runUntil(5, () -> near(activity.map.getRenderer().getLocation(), (c.lat + d.lat) / 2, (c.lon + d.lon) / 2)));
        assertEquals(2, path.index);
        // along is measured in the path's planar units, where one degree of latitude is 111320, so
        // the car must have advanced more than 300 along the route.
        assertTrue(along(path, activity.map.getRenderer().getLocation()) > along1 + 300);
        // With a fix the "Waiting for a position…" pill is gone, and the map turned along the route.
        assertTrue(Host.runUntil(3, () -> !anyPillShown()));
        assertNotNull(activity.mapMotion.heading);
    }

    private boolean anyPillShown() {
        View pill = findText(activity.getWindow().getDecorView(), "Waiting for a position…");
        return pill != null && pill.isShown();
    }

    /**
     * A depth-first search that returns the first TextView whose text matches exactly, or null
     * when there is none.
     */
    private static View findText(View v, String text) {
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = findText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * The tolerance is 1e-6 degrees on each axis, and a null location never counts as near.
     */
    private static boolean near(LatLng p, double lat, double lon) {
        return p != null && Math.abs(p.lat - lat) < 1e-6 && Math.abs(p.lon - lon) < 1e-6;
    }

    private static double along(RoutePath path, LatLng p) {
        // Converts the position to the path's plane: longitude is scaled by lonScale and latitude
        // by 111320. The search covers segments 0 to size−2, which is every segment; with four
        // points that is 0 to 2.
        return path.nearestPoint(p.lon * path.lonScale, p.lat * 111320.0, 0, path.points.size() - 2).along;
    }

    @Test
    public void dragAtPinchedScaleFollowsTheFinger() throws Exception {
        start();
        MapRenderer r = activity.map.getRenderer();
        // Rotation 0 makes a horizontal drag change only the longitude.
        r.scale = 2f;
        r.rotation = 0f;
        double lon = r.getCenter().lon;
        long t = SystemClock.uptimeMillis();
        activity.map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300f, 200f, 0));
        // The expected shift converts 100 map pixels to degrees, taking the world as 256·2^zoom px
        // wide for 360°.
        activity.map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 500f, 200f, 0));
        // 200 px of finger at scale 2 are 100 px of map: dragged east, the view moves west by that.
        assertEquals(-100 * 360.0 / (256.0 * Math.pow(2, r.getZoom())), r.getCenter().lon - lon, 1e-9);
    }

    @Test
    public void navButtonsReachThePhone() throws Exception {
        start();
        // The test starts guidance on the phone directly, then waits for the polled route to reach
        // the service.
        Host.phone("POST", "/nav/start", null);
        assertTrue(Host.runUntil(10, () -> service.route != null));
        assertTrue(Host.runUntil(5, () -> tag("navBar").getVisibility() == View.VISIBLE));
        tag("navReroute").performClick();
        // phoneRequests can throw; a failure counts as "not yet", so runUntil keeps polling.
        assertTrue(Host.runUntil(5, () -> {
            try {
                return !Host.phoneRequests("/nav/reroute").isEmpty();
            } catch (Exception e) {
                return false;
            }
        }));
        tag("navStop").performClick();
        assertTrue(Host.runUntil(5, () -> {
            try {
                return !Host.phoneRequests("/nav/stop").isEmpty();
            } catch (Exception e) {
                return false;
            }
        }));
        // The phone stopped guidance: the route leaves the map.
        assertFalse(new JSONObject(Host.phone("GET", "/state", null)).getJSONObject("nav").getBoolean("active"));
        // The renderer drops the route once the phone reports that guidance is inactive.
        assertTrue(Host.runUntil(5, () -> activity.map.getRenderer().getRoute() == null));
    }

    @Test
    public void gpsFixIsPostedToThePhone() throws Exception {
        start();
        fix(51.5010, -0.1240);
        assertTrue(Host.runUntil(6, () -> {
            try {
                return !Host.phoneRequests("/carfix").isEmpty();
            } catch (Exception e) {
                return false;
            }
        }));
        List<JSONObject> posts = Host.phoneRequests("/carfix");
        // The newest post is checked. Its JSON body is stored as a string under "body".
        JSONObject sent = new JSONObject(posts.get(posts.size() - 1).getString("body"));
        assertEquals(51.5010, sent.getDouble("lat"), 1e-9);
        assertEquals(-0.1240, sent.getDouble("lon"), 1e-9);
        // "gps" is the value of LocationManager.GPS_PROVIDER, which fix() used.
        assertEquals("gps", sent.getString("provider"));
    }
}
