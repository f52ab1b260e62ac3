package I0;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

/**
 * kotlin.Triple under its shrunk name: g, h and i are the first, second and third values, also
 * readable as first, second and third.
 */
public class e_2 implements Serializable {
    public final Object g;
    public final Object h;
    public final Object i;
    public final Object first;
    public final Object second;
    public final Object third;

    public e_2(Object first, Object second, Object third) {
        this.g = first;
        this.h = second;
        this.i = third;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof e_2)) {
            return false;
        }
        e_2 triple = (e_2) other;
        return Intrinsics.areEqual(g, triple.g) && Intrinsics.areEqual(h, triple.h) && Intrinsics.areEqual(i, triple.i);
    }

    @Override
    public int hashCode() {
        return ((g == null ? 0 : g.hashCode()) * 31 + (h == null ? 0 : h.hashCode())) * 31 + (i == null ? 0 : i.hashCode());
    }

    @Override
    public String toString() {
        return "(" + g + ", " + h + ", " + i + ")";
    }
}
