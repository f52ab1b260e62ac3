package app.collect;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Part of kotlin.collections.CollectionsKt under another name. */
public final class IoUtils {
    private IoUtils() {
    }

    /** CollectionsKt.listOf(element): a read-only list holding only that element. */
    public static <T> List<T> listOf(T element) {
        return CollectionsKt.listOf(element);
    }
}
