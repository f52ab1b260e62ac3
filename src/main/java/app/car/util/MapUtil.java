package app.car.util;

import java.util.Map;

import kotlin.collections.MapsKt;

/** Part of kotlin.collections.MapsKt under another name. */
public final class MapUtil {
    private MapUtil() {
    }

    /** MapsKt.getValue: the value for the key, throwing NoSuchElementException when it is missing. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Object get(Map map, Object key) {
        return MapsKt.getValue(map, key);
    }

    /** MapsKt.mapCapacity: the HashMap capacity that holds expectedSize entries without growing. */
    public static int initialCapacity(int expectedSize) {
        if (expectedSize < 0) {
            return expectedSize;
        }
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        if (expectedSize < (1 << 30)) {
            return (int) ((float) expectedSize / 0.75f + 1.0f);
        }
        return Integer.MAX_VALUE;
    }
}
