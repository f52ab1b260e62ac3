package text;

import kotlin.text.StringsKt;

/** Part of kotlin.text.StringsKt under another name. */
public final class StringChecks {
    private StringChecks() {
    }

    /** StringsKt.startsWith(text, prefix) with ignoreCase false. */
    public static boolean startsWith(String text, String prefix) {
        return StringsKt.startsWith(text, prefix, false);
    }
}
