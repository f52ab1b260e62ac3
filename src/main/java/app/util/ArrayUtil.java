package app.util;

import java.util.List;

import kotlin.collections.ArraysKt;

/** ArraysKt.asList (listOf(vararg)) under another name. */
public final class ArrayUtil {
    private ArrayUtil() {
    }

    /** A fixed-size list view of the array. */
    public static <T> List<T> asList(T[] elements) {
        return ArraysKt.asList(elements);
    }
}
