package I0;

import app.util.PairBase;

/**
 * kotlin.Pair under another name: g is the first value and h the second. It extends the root
 * pair class, so it is also read as first/second where callers use that name.
 */
public class b_2 extends PairBase {
    public final Object g;
    public final Object h;

    public b_2(Object first, Object second) {
        super(first, second);
        this.g = first;
        this.h = second;
    }
}
