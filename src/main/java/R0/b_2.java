package R0;

import functions.OneArgFunction;

/**
 * kotlin.jvm.functions.Function1 under its shrunk name, whose invoke(p) is called b(p). An
 * implementation overrides either method; each one defaults to the other.
 */
public interface b_2 extends OneArgFunction {
    default Object b(Object p1) {
        return invoke(p1);
    }

    @Override
    default Object invoke(Object p1) {
        return b(p1);
    }
}
