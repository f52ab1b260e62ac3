package J0;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Iterator;

/** kotlin.collections.EmptySet under its shrunk name: g is the one empty, read-only set. */
@SuppressWarnings("rawtypes")
public final class s_2 extends AbstractSet implements Serializable {
    public static final s_2 g = new s_2();

    private s_2() {
    }

    @Override
    public Iterator iterator() {
        return p_2.g;
    }

    @Override
    public int size() {
        return 0;
    }

    private Object readResolve() {
        return g;
    }
}
