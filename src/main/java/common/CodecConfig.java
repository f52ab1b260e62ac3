package common;

/** kotlin.Pair under another name (first, second); a pair of the I0.b_2 / app.util.PairBase family. */
public class CodecConfig extends I0.b_2 {
    public CodecConfig(Object first, Object second) {
        super(first, second);
    }
}
