package util;

import kotlin.collections.CollectionsKt;

/** CollectionsKt.collectionSizeOrDefault under another name. */
public final class ListUtils {
    private ListUtils() {
    }

    /**
     * The size of a Collection, or 10 for any other Iterable. Callers use it as the initial
     * capacity of the list they then fill (new ArrayList(copyOf(items))).
     */
    public static int copyOf(Iterable<?> iterable) {
        return CollectionsKt.collectionSizeOrDefault(iterable, 10);
    }
}
