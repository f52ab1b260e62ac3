package Y0;

import kotlin.text.StringsKt;

/** Part of kotlin.text.StringsKt under its shrunk name. */
public final class n_2 {
    private n_2() {
    }

    /** StringsKt.isBlank. */
    public static boolean b0(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    /** StringsKt.replace(text, oldValue, newValue) with ignoreCase false. */
    public static String d0(String text, String oldValue, String newValue) {
        return StringsKt.replace(text, oldValue, newValue, false);
    }

    /** StringsKt.startsWith(text, prefix) with ignoreCase false. */
    public static boolean e0(String text, String prefix) {
        return StringsKt.startsWith(text, prefix, false);
    }
}
