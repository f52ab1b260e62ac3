/*
 * Walks the ints first..last one at a time: next holds the value to hand out, and hasNext drops to
 * false once finalElement has been returned.
 */
package ranges;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * kotlin.ranges.IntProgressionIterator (step 1) under another name: the field hasNext tells whether
 * a value is left and nextInt() returns it.
 */
public final class IndexIterator implements Iterator<Integer> {
    public final int finalElement;
    public boolean hasNext;
    public int next;

    public IndexIterator(int first, int last) {
        this.finalElement = last;
        this.hasNext = first <= last;
        // An empty range starts next at last, so the first nextInt meets finalElement with hasNext
        // false and throws; (5, 3) gives next 3.
        this.next = hasNext ? first : last;
    }

    public int nextInt() {
        int value = next;
        if (value == finalElement) {
            if (!hasNext) {
                throw new NoSuchElementException();
            }
            hasNext = false;
        } else {
            next++;
        }
        return value;
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    @Override
    public Integer next() {
        return nextInt();
    }
}
