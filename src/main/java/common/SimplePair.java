package common;

/** kotlin.Pair under another name (first, second); a pair of the I0.b_2 / app.util.PairBase family. */
public class SimplePair extends I0.b_2 {
    public SimplePair(Object first, Object second) {
        super(first, second);
    }
}
