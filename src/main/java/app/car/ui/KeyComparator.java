/*
 * Orders kotlin.Triple items by the Integer in their second value, with null keys first.
 */
package app.car.ui;

import java.util.Comparator;

import kotlin.Triple;

public final class KeyComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        Integer key1 = (Integer) ((Triple) obj).getSecond();
        Integer key2 = (Integer) ((Triple) obj2).getSecond();
        // The same reference, including both keys null, gives 0. Otherwise values are compared, so
        // 3 against 7 is negative.
        if (key1 == key2) {
            return 0;
        }
        if (key1 == null) {
            return -1;
        }
        if (key2 == null) {
            return 1;
        }

        return ((Comparable) key1).compareTo(key2);
    }
}
