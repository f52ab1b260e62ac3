package W0;

import java.util.Iterator;

import kotlin.ranges.IntProgression;

/**
 * kotlin.ranges.IntProgression (and IntRange) under its shrunk name: g is the first value, h the
 * last value reached and i the step; iteration runs from g to h inclusive.
 */
public class a_2 implements Iterable<Integer> {
    public final int g;
    public final int h;
    public final int i;

    /** Builds the progression like IntProgression.fromClosedRange(start, endInclusive, step). */
    public a_2(int start, int endInclusive, int step) {
        IntProgression progression = IntProgression.Companion.fromClosedRange(start, endInclusive, step);
        this.g = progression.getFirst();
        this.h = progression.getLast();
        this.i = progression.getStep();
    }

    public final boolean isEmpty() {
        return i > 0 ? g > h : g < h;
    }

    @Override
    public final Iterator<Integer> iterator() {
        return new b_2(g, h, i);
    }

    @Override
    public String toString() {
        return i > 0 ? g + ".." + h + " step " + i : g + " downTo " + h + " step " + -i;
    }
}
