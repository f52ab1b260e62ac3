/*
 * Orders I0.e_2 items by the Integer in their h field, with null keys first.
 */
package app.car.ui;

import java.util.Comparator;

public final class KeyComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        Integer key1 = (Integer) ((I0.e_2) obj).h;
        Integer key2 = (Integer) ((I0.e_2) obj2).h;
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
