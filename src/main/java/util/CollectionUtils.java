package util;

import java.util.Set;

/** kotlin.collections.EmptySet under another name: EMPTY_SET is the empty set. */
@SuppressWarnings("rawtypes")
public final class CollectionUtils {
    public static final Set EMPTY_SET = J0.s_2.g;

    private CollectionUtils() {
    }
}
