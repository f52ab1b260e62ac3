package util;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/** CollectionsKt.joinToString under another name. */
public final class Chunker {
    private Chunker() {
    }

    /**
     * CollectionsKt.joinToString in its form with defaults: mask bit 1 means the separator is ", ",
     * bit 32 that there is no transform; prefix, postfix, limit and truncation keep their defaults.
     */
    @SuppressWarnings("rawtypes")
    public static String joinToString(Iterable iterable, CharSequence separator, Function1 transform, int mask) {
        if ((mask & 1) != 0 || separator == null) {
            separator = ", ";
        }
        if ((mask & 32) != 0) {
            transform = null;
        }
        return CollectionsKt.joinToString(iterable, separator, "", "", -1, "...", transform);
    }
}
