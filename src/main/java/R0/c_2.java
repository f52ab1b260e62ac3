package R0;

import kotlin.jvm.functions.Function2;

/**
 * kotlin.jvm.functions.Function2 under its shrunk name, whose invoke(p1, p2) is called c(p1, p2).
 * An implementation overrides either method; each one defaults to the other.
 */
@SuppressWarnings("rawtypes")
public interface c_2 extends Function2 {
    default Object c(Object p1, Object p2) {
        return invoke(p1, p2);
    }

    @Override
    default Object invoke(Object p1, Object p2) {
        return c(p1, p2);
    }
}
