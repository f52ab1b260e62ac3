package R0;

import kotlin.jvm.functions.Function3;

/**
 * kotlin.jvm.functions.Function3 under its shrunk name, whose invoke is called d. Its only users
 * are tile URL builders, (zoom, x, y) -> URL, so d takes Integers and returns a String. It extends
 * the raw type, as the compiled lambda classes do. An implementation overrides either d or invoke;
 * each one defaults to the other.
 */
@SuppressWarnings("rawtypes")
public interface d_2 extends Function3 {
    default String d(Integer zoom, Integer x, Integer y) {
        return (String) invoke(zoom, x, y);
    }

    @Override
    default Object invoke(Object zoom, Object x, Object y) {
        return d((Integer) zoom, (Integer) x, (Integer) y);
    }
}
