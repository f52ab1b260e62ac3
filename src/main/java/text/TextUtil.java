package text;

import kotlin.text.StringsKt;

/** Part of kotlin.text.StringsKt under another name. */
public final class TextUtil {
    private TextUtil() {
    }

    /** StringsKt.take: the first n characters. */
    public static String truncate(String text, int n) {
        return StringsKt.take(text, n);
    }
}
