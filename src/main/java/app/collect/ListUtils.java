package app.collect;

import kotlin.collections.CollectionsKt;

/** CollectionsKt.collectionSizeOrDefault under another name. */
public final class ListUtils {
    private ListUtils() {
    }

    /** The size of a Collection, or 10 for any other Iterable (used as an initial capacity). */
    public static int sizeOf(Iterable<?> iterable) {
        return CollectionsKt.collectionSizeOrDefault(iterable, 10);
    }
}
