package app.util;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** kotlin.collections.EmptyList under another name: INSTANCE is the empty list. */
@SuppressWarnings("rawtypes")
public final class EmptyLists {
    public static final List INSTANCE = CollectionsKt.emptyList();

    private EmptyLists() {
    }
}
