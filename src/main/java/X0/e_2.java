package X0;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The iterator of a kotlin.sequences.iterator { } block (SequenceBuilderIterator) under its shrunk
 * name. Its field i is the step that yields the values; here that step is a J0.w_2 window step,
 * asked for one window at a time.
 */
@SuppressWarnings("rawtypes")
public final class e_2 implements Iterator {
    public Object i;
    private Object nextValue;
    private boolean ready;
    private boolean finished;

    @Override
    public boolean hasNext() {
        if (ready) {
            return true;
        }
        if (finished || i == null) {
            return false;
        }
        Object value = ((J0.w_2) i).nextWindow();
        if (value == null) {
            finished = true;
            return false;
        }
        nextValue = value;
        ready = true;
        return true;
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        ready = false;
        Object value = nextValue;
        nextValue = null;
        return value;
    }
}
