/*
 * Holds what the map view needs to draw (view size, centre, zoom, fractional scale, route and
 * marker data, paints and reusable geometry objects) and converts LatLng to Web Mercator world
 * pixels. Zoom and mapScale are written by ZoomScaleListener. The renderer creates its own
 * TileCache and hands it an invalidator built around itself, which TileLoadTask posts to the main
 * thread after each loaded tile. drawAttribution paints the attribution label near the bottom-left
 * corner of a given rect, in day or night colours.
 */
package app.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.List;

import com.obtevan.kalaamscar.R;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

/**
 * Map renderer state: view size, centre and zoom, route data and paints, with Web Mercator
 * pixel math (a full world is 256*2^zoom px).
 */
public final class MapRenderer {
    /** Colour pairs; the first pair matches the route outline and fill paints. */
    public static final List ROUTE_COLORS;
    public List overlays;
    public int width;
    public int height;
    public Rect viewRect;
    public LatLng position;
    public Float bearing;
    public float accuracy;
    public List route;
    public LatLng target;
    public boolean nightMode;
    public final TileMapSource callback;
    public final TileCache tileCache;
    public LatLng center;
    /**
     * zoom starts at 15; ZoomScaleListener keeps it between 3 and 18.
     */
    public int zoom;
    public float anchorFraction;
    /**
     * Fractional scale on top of zoom, left by an unfinished pinch and reset to 1 when the pinch
     * ends.
     */
    public float mapScale;
    public final List pathPoints;
    public final List drawnPoints;
    public final Paint routeOutlinePaint;
    public final Paint routePaint;
    public final Paint markerPaint;
    public final Paint markerOutlinePaint;
    public final Paint destinationPaint;
    public final Paint attributionTextPaint;
    public final Paint attributionBackgroundPaint;
    public final String attribution;
    public final Path routePath;
    public final Paint tilePaint;
    public final Rect srcRect;
    public final RectF dstRect;
    public int cachedZoom;
    public double[] projectedX;
    public double[] projectedY;
    public float[] pointBuffer;

    static {
        ROUTE_COLORS = CollectionsKt.listOf(new Pair[] {
            new Pair(-15053425, -11890462),
            new Pair(-7386624, -26624),
            new Pair(-14983648, -11751600),
            new Pair(-11922292, -5552196),
            new Pair(-7860657, -1023342),
            new Pair(-16752540, -14235942),
            new Pair(-8429568, -10929)
        });
    }

    public MapRenderer(Context context, TileMapSource tileSource, TileMapSource callback) {
        this.callback = callback;
        tileCache = new TileCache(context, new J0.a_2(this), tileSource);
        center = new LatLng(0.0, 0.0);
        zoom = 15;
        anchorFraction = 0.5F;
        mapScale = 1.0F;
        // Both fields start as the same CollectionsKt.emptyList() object.
        pathPoints = CollectionsKt.emptyList();
        drawnPoints = pathPoints;
        // The fill paint copies this outline, so it inherits the stroke style and round join and
        // cap; being 6 px narrower, it leaves a 3 px outline on each side.
        Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
        outline.setColor(-15053425);
        Paint.Style stroke = Paint.Style.STROKE;
        outline.setStyle(stroke);
        outline.setStrokeWidth(14.0F);
        outline.setStrokeJoin(Paint.Join.ROUND);
        outline.setStrokeCap(Paint.Cap.ROUND);
        routeOutlinePaint = outline;
        Paint fill = new Paint(routeOutlinePaint);
        fill.setColor(-11890462);
        fill.setStrokeWidth(8.0F);
        routePaint = fill;
        Paint marker = new Paint(Paint.ANTI_ALIAS_FLAG);
        marker.setColor(-14776091);
        markerPaint = marker;
        Paint markerOutline = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerOutline.setColor(-1);
        markerOutline.setStyle(stroke);
        markerOutline.setStrokeWidth(4.0F);
        markerOutlinePaint = markerOutline;
        Paint destination = new Paint(Paint.ANTI_ALIAS_FLAG);
        destination.setColor(-2937041);
        destinationPaint = destination;
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(-13421773);
        text.setTextSize(22.0F);
        attributionTextPaint = text;
        Paint background = new Paint();
        background.setColor(-1275068417);
        attributionBackgroundPaint = background;
        attribution = context.getString(R.string.map_attribution);
        routePath = new Path();
        // Bitmap filtering smooths tiles when they are drawn scaled.
        tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        srcRect = new Rect();
        dstRect = new RectF();
        // -1 matches no zoom the scale listener can set.
        cachedZoom = -1;
        projectedX = new double[0];
        projectedY = new double[0];
        pointBuffer = new float[256];
        Paint unusedOutline = new Paint(routeOutlinePaint);
        unusedOutline.setColor(-9733496);
        unusedOutline.setStrokeWidth(12.0F);
        Paint unusedFill = new Paint(routeOutlinePaint);
        unusedFill.setColor(-5326396);
        unusedFill.setStrokeWidth(7.0F);
    }

    /** World pixel x of the point at the renderer's zoom, plus the offset. */
    public static final float worldX(MapRenderer renderer, double offset, LatLng point) {
        double lon = point.lon;
        // The world is 256 * 2^zoom pixels wide and longitude maps linearly onto it: at zoom 1
        // (512 px), longitude 90 lands at x 384 before the offset is added.
        return (float) (Math.pow(2.0, renderer.zoom) * 256 * ((lon + 180.0) / 360.0) + offset);
    }

    /** World pixel y of the point at the renderer's zoom, plus the offset (latitude clamped). */
    public static final float worldY(MapRenderer renderer, double offset, LatLng point) {
        double lat = point.lat;
        int zoom = renderer.zoom;
        // The ±85.0511 passed to n are the Web Mercator latitude limits at which the world map is
        // square.
        double latRadians = Math.toRadians(RangesKt.coerceIn(lat, -85.0511, 85.0511));
        double one = 1;
        double tan = Math.tan(latRadians);
        // ln(tan + sec) is the Mercator y; dividing by π maps the latitude range to -1..1, and the
        // rest flips it so north is 0. Latitude 0 gives 0.5, so y is 128 at zoom 0.
        double fraction = (one - Math.log(one / Math.cos(latRadians) + tan) / 3.141592653589793) / 2;
        return (float) (Math.pow(2.0, zoom) * 256 * fraction + offset);
    }

    public final void drawAttribution(Canvas canvas, Rect rect) {
        Paint textPaint = this.attributionTextPaint;
        // Text and background colours are set on every call, so a nightMode change shows on the
        // next draw.
        textPaint.setColor(nightMode ? -3355444 : -13421773);
        Paint backgroundPaint = this.attributionBackgroundPaint;
        backgroundPaint.setColor(nightMode ? -1291845632 : -1275068417);
        String text = this.attribution;
        float textWidth = textPaint.measureText(text);
        // With text size 22 and rect.bottom 600, the baseline is 588 and the box spans 562 to 594,
        // with the text starting 12 px in from the left edge.
        float left = rect.left + 12.0F;
        float baseline = rect.bottom - 12.0F;
        canvas.drawRect(left - 6.0F, baseline - textPaint.getTextSize() - 4.0F, textWidth + left + 6.0F, baseline + 6.0F, backgroundPaint);
        canvas.drawText(text, left, baseline, textPaint);
    }
}
