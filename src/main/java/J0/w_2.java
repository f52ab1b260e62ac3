package J0;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The body of kotlin.collections windowedIterator (behind chunked and windowed) under its shrunk
 * name: it cuts the elements of an iterator into windows of size elements, starting every step
 * elements, partial windows at the end included, each window a new list. l is the sequence
 * iterator it yields to (X0.e_2), which asks it for one window at a time through nextWindow().
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class w_2 {
    public final int size;
    public final int step;
    public final Iterator iterator;
    public Object l;
    private final ArrayDeque buffer = new ArrayDeque();
    private int skip;

    public w_2(int size, int step, Iterator iterator, Object sequence) {
        this.size = size;
        this.step = step;
        this.iterator = iterator;
        this.l = sequence;
    }

    /** The next window, or null when there is none left. */
    public List nextWindow() {
        if (step >= size) {
            // Windows do not overlap: after each full window, step - size elements are skipped.
            ArrayList window = new ArrayList(size);
            while (iterator.hasNext()) {
                Object element = iterator.next();
                if (skip > 0) {
                    skip--;
                    continue;
                }
                window.add(element);
                if (window.size() == size) {
                    skip = step - size;
                    return window;
                }
            }
            return window.isEmpty() ? null : window;
        }
        // Overlapping windows share elements: each one starts step elements after the previous.
        while (iterator.hasNext()) {
            buffer.addLast(iterator.next());
            if (buffer.size() == size) {
                ArrayList window = new ArrayList(buffer);
                removeFirst(step);
                return window;
            }
        }
        if (buffer.size() > step) {
            ArrayList window = new ArrayList(buffer);
            removeFirst(step);
            return window;
        }
        if (!buffer.isEmpty()) {
            ArrayList window = new ArrayList(buffer);
            buffer.clear();
            return window;
        }
        return null;
    }

    private void removeFirst(int count) {
        for (int k = 0; k < count && !buffer.isEmpty(); k++) {
            buffer.removeFirst();
        }
    }
}
