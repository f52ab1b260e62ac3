package app.util;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/** Part of kotlin.collections.CollectionsKt under another name. */
public final class IterableOps {
    private IterableOps() {
    }

    /** CollectionsKt.distinct: the elements without repeats, in first-seen order. */
    public static <T> List<T> distinct(Iterable<? extends T> iterable) {
        return CollectionsKt.distinct(iterable);
    }

    /** CollectionsKt.toList: a read-only copy. */
    public static <T> List<T> toList(Iterable<? extends T> iterable) {
        return CollectionsKt.toList(iterable);
    }

    /**
     * CollectionsKt.joinToString in its form with defaults: mask bit 1 means the separator is ", ",
     * bit 32 that there is no transform; prefix, postfix, limit and truncation keep their defaults.
     */
    @SuppressWarnings("rawtypes")
    public static String join(Iterable iterable, CharSequence separator, Function1 transform, int mask) {
        return util.Chunker.joinToString(iterable, separator, transform, mask);
    }
}
