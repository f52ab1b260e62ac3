package app.match;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/** Part of kotlin.text.StringsKt (and Intrinsics.areEqual) under other names. */
public final class StringUtils {
    private StringUtils() {
    }

    /** StringsKt.isBlank: null-safe here, a null text counts as blank. */
    public static boolean isBlank(CharSequence text) {
        return text == null || StringsKt.isBlank(text);
    }

    /** String equality (Intrinsics.areEqual): true when both are equal or both null. */
    public static boolean areEqual(String text, String other) {
        return Intrinsics.areEqual(text, other);
    }

    /** StringsKt.startsWith(text, prefix) with ignoreCase false. */
    public static boolean startsWith(String text, String prefix) {
        return StringsKt.startsWith(text, prefix, false);
    }
}
