/*
 * Clamps double and float values into a closed range through Kotlin's RangesKt.coerceIn.
 */
package app.util;

import kotlin.ranges.RangesKt;

/** RangesKt.coerceIn under other names. */
public final class MathUtil {
    private MathUtil() {
    }

    /** RangesKt.coerceIn(double). */
    public static double clamp(double value, double minimumValue, double maximumValue) {
        // Throws IllegalArgumentException if minimumValue exceeds maximumValue; clamp(7.5, 0, 5)
        // returns 5.
        return RangesKt.coerceIn(value, minimumValue, maximumValue);
    }

    /** RangesKt.coerceIn(float). */
    public static float clampFloat(float value, float minimumValue, float maximumValue) {
        return RangesKt.coerceIn(value, minimumValue, maximumValue);
    }
}
