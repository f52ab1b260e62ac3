package J0;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/** Part of kotlin.collections.CollectionsKt under its shrunk name. */
public final class i_2 {
    private i_2() {
    }

    /** CollectionsKt.firstOrNull: the first element, or null when there is none. */
    public static <T> T k0(Iterable<? extends T> iterable) {
        return CollectionsKt.firstOrNull(iterable);
    }

    /** CollectionsKt.getOrNull(list, index): the element at index, or null outside the list. */
    public static <T> T l0(int index, List<? extends T> list) {
        return CollectionsKt.getOrNull(list, index);
    }

    /** CollectionsKt.getOrNull(list, index): the element at index, or null outside the list. */
    public static <T> T l0(List<? extends T> list, int index) {
        return CollectionsKt.getOrNull(list, index);
    }

    /**
     * CollectionsKt.joinToString in its form with defaults: mask bit 1 means the separator is ", ",
     * bit 32 that there is no transform; prefix, postfix, limit and truncation keep their defaults.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static String m0(Iterable iterable, CharSequence separator, Function1 transform, int mask) {
        if ((mask & 1) != 0 || separator == null) {
            separator = ", ";
        }
        if ((mask & 32) != 0) {
            transform = null;
        }
        return CollectionsKt.joinToString(iterable, separator, "", "", -1, "...", transform);
    }

    /** CollectionsKt.plus(collection, elements): a new list with both, as an ArrayList. */
    public static <T> ArrayList<T> n0(Collection<? extends T> collection, Iterable<? extends T> elements) {
        ArrayList<T> result = new ArrayList<>(collection);
        if (elements instanceof Collection) {
            result.addAll((Collection<? extends T>) elements);
        } else {
            for (T element : elements) {
                result.add(element);
            }
        }
        return result;
    }

    /** CollectionsKt.sortedWith: a new list sorted by the comparator (stable). */
    public static <T> List<T> p0(Iterable<? extends T> iterable, Comparator<? super T> comparator) {
        return CollectionsKt.sortedWith(iterable, comparator);
    }

    /** CollectionsKt.toMutableList: a new mutable list with the elements. */
    public static <T> List<T> s0(Iterable<? extends T> iterable) {
        return CollectionsKt.toMutableList(iterable);
    }

    /**
     * CollectionsKt.zip: pairs of the elements at the same position, as long as the shorter one.
     * The pairs are I0.b_2 (kotlin.Pair).
     */
    public static ArrayList<I0.b_2> t0(Iterable<?> first, Iterable<?> second) {
        Iterator<?> a = first.iterator();
        Iterator<?> b = second.iterator();
        ArrayList<I0.b_2> result = new ArrayList<>(Math.min(k_2.h0(first), k_2.h0(second)));
        while (a.hasNext() && b.hasNext()) {
            result.add(new I0.b_2(a.next(), b.next()));
        }
        return result;
    }
}
