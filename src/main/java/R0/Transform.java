package R0;

import app.func.Callback1;

/**
 * kotlin.jvm.functions.Function1 under another name, whose invoke(p) is called apply(p). An
 * implementation overrides either method; each one defaults to the other.
 */
public interface Transform extends Callback1 {
    default Object apply(Object p1) {
        return invoke(p1);
    }

    @Override
    default Object invoke(Object p1) {
        return apply(p1);
    }
}
