package J0;

import android.view.View;

import app.car.ProjectedPoint;
import app.car.ui.ViewAnimator;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.io.FilesKt;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.CharsKt;

/**
 * A bag of small top-level functions under one shrunk name: Kotlin stdlib functions (coerceIn,
 * until, step, listOf, setOf, checkRadix, Char.equals, File.writeBytes) and the app's own
 * helpers that were merged into the same class (x: HTTP request; J, O, P, b: the projection
 * math of the CompassGauge sphere; d0, e: start and cancel a ViewAnimator).
 */
public final class j_2 {
    private j_2() {
    }

    /** RangesKt.coerceIn(int). */
    public static int p(int value, int minimumValue, int maximumValue) {
        return RangesKt.coerceIn(value, minimumValue, maximumValue);
    }

    /** RangesKt.coerceIn(long). */
    public static long q(long value, long minimumValue, long maximumValue) {
        return RangesKt.coerceIn(value, minimumValue, maximumValue);
    }

    /** RangesKt.coerceIn(double). */
    public static double n(double value, double minimumValue, double maximumValue) {
        return RangesKt.coerceIn(value, minimumValue, maximumValue);
    }

    /** RangesKt.coerceIn(float). */
    public static float o(float value, float minimumValue, float maximumValue) {
        return RangesKt.coerceIn(value, minimumValue, maximumValue);
    }

    /** RangesKt.until: from, from + 1, ..., to - 1 (empty when to <= from). */
    public static W0.a_2 e0(int from, int to) {
        IntRange range = RangesKt.until(from, to);
        return new W0.a_2(range.getFirst(), range.getLast(), 1);
    }

    /** RangesKt.step: the same progression with the given positive step. */
    public static W0.a_2 Y(W0.a_2 progression, int step) {
        IntProgression stepped = RangesKt.step(IntProgression.Companion.fromClosedRange(progression.g, progression.h, progression.i), step);
        return new W0.a_2(stepped.getFirst(), stepped.getLast(), stepped.getStep());
    }

    /** CollectionsKt.listOf(element): a read-only list holding only that element. */
    public static <T> List<T> K(T element) {
        return CollectionsKt.listOf(element);
    }

    /** SetsKt.setOf(vararg elements): a read-only set keeping the element order. */
    public static <T> Set<T> X(T[] elements) {
        return SetsKt.setOf(elements);
    }

    /** CharsKt.checkRadix: returns the radix, or throws when it is not in 2..36. */
    public static int l(int radix) {
        if (radix < 2 || radix > 36) {
            throw new IllegalArgumentException("radix " + radix + " was not in valid range " + new IntRange(2, 36));
        }
        return radix;
    }

    /** CharsKt.equals(char, char, ignoreCase). */
    public static boolean v(char first, char second, boolean ignoreCase) {
        return CharsKt.equals(first, second, ignoreCase);
    }

    /** FilesKt.writeBytes: replaces the file's content with the bytes. */
    public static void f0(File file, byte[] bytes) {
        FilesKt.writeBytes(file, bytes);
    }

    /** The app's HTTP request to the phone (see app.util.IoUtils.httpRequest). */
    public static String x(String url, String method, String body, int connectTimeout, int readTimeout, String pin) throws IOException {
        return app.util.IoUtils.httpRequest(url, method, body, connectTimeout, readTimeout, pin);
    }

    /**
     * Longitude of a compass mark relative to the heading, in degrees wrapped into [-180, 180),
     * so the mark at the current heading lies at the front centre (0): with heading 90, mark 90
     * gives 0 and mark 0 gives -90.
     */
    public static float b(int angle, float heading) {
        return ((angle - heading) % 360.0f + 540.0f) % 360.0f - 180.0f;
    }

    /**
     * Opacity factor, 0 to 1, for a mark at the given depth on the compass sphere: 1 at the front
     * and fading out linearly as the depth drops below 0.4 towards the rim (depth 0).
     */
    public static float J(float depth) {
        return RangesKt.coerceIn(depth / 0.4f, 0.0f, 1.0f);
    }

    /**
     * Projects the point at the given longitude and latitude (radians) of the unit sphere, tilted
     * about the horizontal axis by the angle whose cosine and sine are given, into point: x to the
     * right, y up and z, the depth, towards the viewer. Longitude 0 and latitude 0 at no tilt give
     * (0, 0, 1), the front centre. This is the projection the CompassGauge loops use.
     */
    public static void O(double longitude, double latitude, double cos, double sin, ProjectedPoint point) {
        double cosLat = Math.cos(latitude);
        double sinLat = Math.sin(latitude);
        double cosLon = Math.cos(longitude);
        double sinLon = Math.sin(longitude);
        point.x = (float) (sinLon * cosLat);
        point.y = (float) ((cosLat * cosLon * sin) + (sinLat * cos));
        point.z = (float) ((cosLat * cosLon * cos) - (sinLat * sin));
    }

    /**
     * Projects like O and also stores the sphere's local frame at that point for drawing text on
     * the surface: (scaleX, skewY) is the projected unit vector pointing east (growing longitude)
     * and (skewX, scaleY) the projected unit vector pointing north (growing latitude), both with y
     * up. At the front centre with no tilt both are the unit axes, so text is drawn unscaled there
     * and foreshortened towards the rim.
     */
    public static void P(double longitude, double latitude, double cos, double sin, ProjectedPoint point) {
        O(longitude, latitude, cos, sin, point);
        double cosLat = Math.cos(latitude);
        double sinLat = Math.sin(latitude);
        double cosLon = Math.cos(longitude);
        double sinLon = Math.sin(longitude);
        point.scaleX = (float) cosLon;
        point.skewY = (float) (-sinLon * sin);
        point.skewX = (float) (-sinLon * sinLat);
        point.scaleY = (float) ((-sinLat * cosLon * sin) + (cosLat * cos));
    }

    /** Starts describing an animation of the view (ViewAnimator); start() runs it. */
    public static ViewAnimator d0(View view) {
        return new ViewAnimator(view);
    }

    /** Cancels the view's running ViewAnimator animation: its frames stop at the next tick. */
    public static void e(View view) {
        ViewAnimator.TOKENS.remove(view);
    }
}
