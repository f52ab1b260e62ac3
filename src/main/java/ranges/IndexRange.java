package ranges;

import java.util.Iterator;

import kotlin.ranges.IntProgression;

/** kotlin.ranges.IntRange under another name: the values first..last, iterated by an IndexIterator. */
public final class IndexRange implements Iterable<Integer> {
    public final int first;
    public final int last;

    public IndexRange(int first, int last) {
        this.first = first;
        this.last = last;
    }

    /** RangesKt.until(from, to): the values from..to-1, empty when to <= from. */
    public static IndexRange until(int from, int to) {
        IntProgression range = kotlin.ranges.RangesKt.until(from, to);
        return new IndexRange(range.getFirst(), range.getLast());
    }

    public boolean isEmpty() {
        return first > last;
    }

    @Override
    public Iterator<Integer> iterator() {
        return new IndexIterator(first, last);
    }
}
