/*
 * Turns pinch gestures into map zoom. The fractional scale builds up in the renderer's mapScale,
 * and whole zoom steps are taken whenever it crosses 1.41 or 0.71, within zoom 3 to 18. Gesture
 * end drops the fraction and keeps the zoom level reached.
 */
package app.map;

import android.view.ScaleGestureDetector;

import com.obtevan.myandroidauto.nav.TileMapView;

import kotlin.ranges.RangesKt;

public final class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final TileMapView mapView;

    public ZoomScaleListener(TileMapView mapView) {
        this.mapView = mapView;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        float lowerBound;
        TileMapView mapView = this.mapView;
        MapRenderer renderer = mapView.getRenderer();
        // Returning true makes the detector report each factor relative to the previous event, so
        // it is multiplied into the running mapScale; 1.2 times 1.3 gives 1.56, which steps zoom
        // 15 to 16 and leaves 0.78.
        float scaleFactor = detector.getScaleFactor() * renderer.mapScale;
        while (true) {
            lowerBound = 1.41f;
            if (!(scaleFactor >= 1.41f) || renderer.zoom >= 18) {
                break;
            }
            renderer.zoom++;
            scaleFactor /= 2.0f;
        }
        while (true) {
            lowerBound = 0.71f;
            if (!(scaleFactor <= 0.71f) || renderer.zoom <= 3) {
                break;
            }
            renderer.zoom--;
            scaleFactor *= 2.0f;
        }
        int zoom = renderer.zoom;
        // The limits passed to o become 1.0 on the side where zoom has reached 3 or 18, otherwise
        // 0.71 and 1.41; lowerBound always holds 0.71 here.
        renderer.mapScale = RangesKt.coerceIn(
                scaleFactor, zoom <= 3 ? 1.0f : lowerBound, zoom >= 18 ? 1.0f : 1.41f);
        mapView.invalidate();
        return true;
    }

    @Override
    public final void onScaleEnd(ScaleGestureDetector detector) {
        TileMapView mapView = this.mapView;
        mapView.getRenderer().mapScale = 1.0f;
        mapView.invalidate();
    }
}
