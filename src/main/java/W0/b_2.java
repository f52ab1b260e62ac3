package W0;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * kotlin.ranges.IntProgressionIterator under its shrunk name: the field i tells whether a value is
 * left and a() returns the next value (nextInt).
 */
public final class b_2 implements Iterator<Integer> {
    public final int step;
    public final int finalElement;
    public boolean i;
    public int next;

    public b_2(int first, int last, int step) {
        this.step = step;
        this.finalElement = last;
        this.i = step > 0 ? first <= last : first >= last;
        this.next = i ? first : last;
    }

    /** nextInt(). */
    public final int a() {
        int value = next;
        if (value == finalElement) {
            if (!i) {
                throw new NoSuchElementException();
            }
            i = false;
        } else {
            next += step;
        }
        return value;
    }

    @Override
    public boolean hasNext() {
        return i;
    }

    @Override
    public Integer next() {
        return a();
    }
}
