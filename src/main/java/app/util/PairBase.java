package app.util;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

/**
 * kotlin.Pair under another name: an immutable pair read through its first and second fields.
 * It is the root of all the pair classes of the sources (I0.b_2, I0.Pair, common.SimplePair,
 * app.audio.SimplePair, tuple.ValuePair), so a pair made under one name can be read under this one.
 */
public class PairBase implements Serializable {
    public final Object first;
    public final Object second;

    public PairBase(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public final Object component1() {
        return first;
    }

    public final Object component2() {
        return second;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PairBase)) {
            return false;
        }
        PairBase pair = (PairBase) other;
        return Intrinsics.areEqual(first, pair.first) && Intrinsics.areEqual(second, pair.second);
    }

    @Override
    public int hashCode() {
        return (first == null ? 0 : first.hashCode()) * 31 + (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
