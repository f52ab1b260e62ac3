package S0;

import kotlin.jvm.internal.Intrinsics;

/** Null and equality checks of compiled Kotlin code: kotlin.jvm.internal.Intrinsics under its shrunk name. */
public final class a_2 {
    private a_2() {
    }

    /** Intrinsics.areEqual(Float, float). */
    public static boolean a(Float first, float second) {
        return Intrinsics.areEqual(first, second);
    }

    /** Intrinsics.areEqual(Object, Object). */
    public static boolean b(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    /** Intrinsics.checkNotNull(Object). */
    public static void c(Object value) {
        Intrinsics.checkNotNull(value);
    }

    /** Intrinsics.checkNotNullExpressionValue. */
    public static void e(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    /** Intrinsics.checkNotNullParameter. */
    public static void f(Object value, String paramName) {
        Intrinsics.checkNotNullParameter(value, paramName);
    }

    /** Intrinsics.throwUninitializedPropertyAccessException. */
    public static void h(String propertyName) {
        Intrinsics.throwUninitializedPropertyAccessException(propertyName);
    }
}
