package J0;

/** kotlin.collections.CollectionsKt.collectionSizeOrDefault under its shrunk name. */
public final class k_2 {
    private k_2() {
    }

    /** The size of a Collection, or 10 for any other Iterable (used as an initial capacity). */
    public static int h0(Iterable<?> iterable) {
        return iterable instanceof java.util.Collection ? ((java.util.Collection<?>) iterable).size() : 10;
    }
}
