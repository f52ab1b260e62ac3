package J0;

import java.util.List;

import kotlin.collections.ArraysKt;

/** Part of kotlin.collections.ArraysKt under its shrunk name. */
public final class h_2 {
    private h_2() {
    }

    /** ArraysKt.asList (listOf(vararg)): a fixed-size list view of the array. */
    public static <T> List<T> a0(T[] elements) {
        return ArraysKt.asList(elements);
    }

    /** ArraysKt.plus: a new array holding the first array followed by the second. */
    public static short[] c0(short[] first, short[] second) {
        return ArraysKt.plus(first, second);
    }
}
