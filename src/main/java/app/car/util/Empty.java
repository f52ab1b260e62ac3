package app.car.util;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** kotlin.collections.EmptyList under another name: LIST is the empty list. */
@SuppressWarnings("rawtypes")
public final class Empty {
    public static final List LIST = CollectionsKt.emptyList();

    private Empty() {
    }
}
