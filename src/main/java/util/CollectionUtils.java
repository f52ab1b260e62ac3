package util;

import java.util.Set;

import kotlin.collections.SetsKt;

/** kotlin.collections.EmptySet under another name: EMPTY_SET is the empty set. */
@SuppressWarnings("rawtypes")
public final class CollectionUtils {
    public static final Set EMPTY_SET = SetsKt.emptySet();

    private CollectionUtils() {
    }
}
