package app.car.util;

import java.util.List;

/** kotlin.collections.EmptyList under another name: LIST is the empty list. */
@SuppressWarnings("rawtypes")
public final class Empty {
    public static final List LIST = J0.q_2.g;

    private Empty() {
    }
}
