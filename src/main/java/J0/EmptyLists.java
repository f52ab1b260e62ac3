package J0;

import java.util.List;

/** kotlin.collections.EmptyList under another name: INSTANCE is the empty list. */
@SuppressWarnings("rawtypes")
public final class EmptyLists {
    public static final List INSTANCE = q_2.g;

    private EmptyLists() {
    }
}
