package Y0;

import kotlin.text.StringsKt;

/** kotlin.text.StringsKt under another name. */
public final class StringUtils {
    private StringUtils() {
    }

    /** StringsKt.isBlank: empty or only whitespace. */
    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }
}
