package util;

import java.util.Map;

import kotlin.collections.MapsKt;

/** kotlin.collections.EmptyMap under another name: EMPTY_MAP is the empty map (emptyMap()). */
@SuppressWarnings("rawtypes")
public final class MapUtils {
    public static final Map EMPTY_MAP = MapsKt.emptyMap();

    private MapUtils() {
    }
}
