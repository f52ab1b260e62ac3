package app.collect;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Part of kotlin.collections.CollectionsKt under another name. */
public final class Chunker {
    private Chunker() {
    }

    /** CollectionsKt.take(iterable, n): a list of the first n elements. */
    public static <T> List<T> take(int n, Iterable<? extends T> iterable) {
        return CollectionsKt.take(iterable, n);
    }
}
