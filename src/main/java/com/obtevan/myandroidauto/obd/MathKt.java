/*
 * The clamp SimulatedAdapter calls as MathKt.coerceIn: kotlin's coerceIn, which lives in
 * kotlin.ranges.RangesKt (kotlin.math.MathKt has none).
 */
package com.obtevan.myandroidauto.obd;

import kotlin.ranges.RangesKt;

final class MathKt {
    private MathKt() {
    }

    static int coerceIn(int value, int min, int max) {
        return RangesKt.coerceIn(value, min, max);
    }
}
