package text;

import java.util.List;

import kotlin.text.StringsKt;

/** Part of kotlin.text.StringsKt under another name. */
public final class Strings {
    private Strings() {
    }

    /** StringsKt.split(text, delimiters) with ignoreCase false and no limit. */
    public static List<String> split(CharSequence text, char[] delimiters) {
        return StringsKt.split(text, delimiters, false, 0);
    }

    /** StringsKt.substringBefore(text, delimiter), the whole text when the delimiter is missing. */
    public static String substringBefore(String text, char delimiter) {
        return StringsKt.substringBefore(text, delimiter, text);
    }
}
