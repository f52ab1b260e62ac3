package J0;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * kotlin.collections.AbstractIterator under its shrunk name: a subclass computes the elements one
 * at a time in computeNext(), handing each to setNext() or calling done() at the end.
 */
public abstract class b_2 implements Iterator<Object> {
    private static final int NOT_READY = 0;
    private static final int READY = 1;
    private static final int DONE = 2;
    private static final int FAILED = 3;

    private int state = NOT_READY;
    private Object nextValue;

    protected abstract void computeNext();

    protected final void setNext(Object value) {
        nextValue = value;
        state = READY;
    }

    protected final void done() {
        state = DONE;
    }

    @Override
    public final boolean hasNext() {
        if (state == FAILED) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (state == READY) {
            return true;
        }
        if (state == DONE) {
            return false;
        }
        state = FAILED;
        computeNext();
        return state == READY;
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        state = NOT_READY;
        Object value = nextValue;
        nextValue = null;
        return value;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
