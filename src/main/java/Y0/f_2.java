package Y0;

import java.util.List;

import kotlin.sequences.Sequence;
import kotlin.text.StringsKt;

/** Part of kotlin.text.StringsKt under its shrunk name. */
public final class f_2 {
    private f_2() {
    }

    /** StringsKt.contains(text, char) with ignoreCase false. */
    public static boolean f0(CharSequence text, char c) {
        return StringsKt.contains(text, c, false);
    }

    /** StringsKt.getLastIndex: length - 1. */
    public static int g0(CharSequence text) {
        return StringsKt.getLastIndex(text);
    }

    /**
     * StringsKt.indexOf(text, string, startIndex, ignoreCase) in its form with defaults: the mask
     * bit 2 means startIndex is 0, bit 4 means ignoreCase is false.
     */
    public static int j0(CharSequence text, String string, int startIndex, boolean ignoreCase, int mask) {
        if ((mask & 2) != 0) {
            startIndex = 0;
        }
        if ((mask & 4) != 0) {
            ignoreCase = false;
        }
        return StringsKt.indexOf(text, string, startIndex, ignoreCase);
    }

    /** StringsKt.lineSequence: the lines, split at CRLF, LF or CR. */
    public static Sequence<String> m0(CharSequence text) {
        return StringsKt.lineSequence(text);
    }

    /** StringsKt.split(text, delimiters) with ignoreCase false and no limit. */
    public static List<String> p0(CharSequence text, char[] delimiters) {
        return StringsKt.split(text, delimiters, false, 0);
    }

    /** StringsKt.take: the first n characters. */
    public static String t0(String text, int n) {
        return StringsKt.take(text, n);
    }

    /** StringsKt.trim: without leading and trailing whitespace. */
    public static CharSequence v0(CharSequence text) {
        return StringsKt.trim(text);
    }
}
