package app.car.util;

import java.util.List;

import kotlin.collections.ArraysKt;

/** CollectionsKt.listOf(vararg) under another name. */
public final class Lists {
    private Lists() {
    }

    /** listOf(vararg elements): a fixed-size list view of the array. */
    public static <T> List<T> listOf(T[] elements) {
        return ArraysKt.asList(elements);
    }
}
