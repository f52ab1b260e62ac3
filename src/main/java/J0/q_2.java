package J0;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.RandomAccess;

/**
 * kotlin.collections.EmptyList under its shrunk name: g is the one empty, read-only list. It is a
 * raw List so it can stand for an empty list of any element type.
 */
@SuppressWarnings("rawtypes")
public final class q_2 extends AbstractList implements RandomAccess, Serializable {
    public static final q_2 g = new q_2();

    private q_2() {
    }

    @Override
    public Object get(int index) {
        throw new IndexOutOfBoundsException("Empty list doesn't contain element at index " + index + ".");
    }

    @Override
    public int size() {
        return 0;
    }

    private Object readResolve() {
        return g;
    }
}
