package app.util;

import java.util.List;

/** kotlin.collections.EmptyList under another name: INSTANCE is the empty list. */
@SuppressWarnings("rawtypes")
public final class EmptyLists {
    public static final List INSTANCE = J0.q_2.g;

    private EmptyLists() {
    }
}
