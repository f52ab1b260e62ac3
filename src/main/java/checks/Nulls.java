/*
 * Static pass-throughs to Kotlin's Intrinsics, so Java code raises the same null-check exceptions
 * and uses the same equality as Kotlin-compiled code.
 */
package checks;

import kotlin.jvm.internal.Intrinsics;

/** kotlin.jvm.internal.Intrinsics under other names. */
public final class Nulls {
    private Nulls() {
    }

    /** Intrinsics.checkNotNullParameter. */
    public static void requireParam(Object value, String paramName) {
        // Throws NullPointerException naming paramName when value is null.
        Intrinsics.checkNotNullParameter(value, paramName);
    }

    /** Intrinsics.checkNotNull. */
    public static void requireNotNull(Object value) {
        Intrinsics.checkNotNull(value);
    }

    /** Intrinsics.checkNotNullExpressionValue. */
    public static void requireValue(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    /** Intrinsics.throwUninitializedPropertyAccessException. */
    public static void failUninitialized(String propertyName) {
        // Always throws UninitializedPropertyAccessException naming propertyName.
        Intrinsics.throwUninitializedPropertyAccessException(propertyName);
    }

    /** Intrinsics.areEqual. */
    public static boolean same(Object first, Object second) {
        // Two nulls are equal; otherwise first.equals(second) decides.
        return Intrinsics.areEqual(first, second);
    }
}
