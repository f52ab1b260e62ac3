package tuple;

/** kotlin.Pair under another name (first, second); a pair of the I0.b_2 / app.util.PairBase family. */
public class ValuePair extends I0.b_2 {
    public ValuePair(Object first, Object second) {
        super(first, second);
    }
}
