package R0;

import app.func.Action;

/**
 * kotlin.jvm.functions.Function0 under its shrunk name, whose invoke() is called a(). An
 * implementation overrides either method; each one defaults to the other.
 */
public interface a_2 extends Action {
    default Object a() {
        return invoke();
    }

    @Override
    default Object invoke() {
        return a();
    }
}
