package collect;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Part of kotlin.collections.CollectionsKt under another name. */
public final class ListUtils {
    private ListUtils() {
    }

    /** CollectionsKt.getOrNull(list, index): the element at index, or null outside the list. */
    public static <T> T getOrNull(int index, List<? extends T> list) {
        return CollectionsKt.getOrNull(list, index);
    }
}
