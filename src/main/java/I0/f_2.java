package I0;

import kotlin.Unit;

/** kotlin.Unit under its shrunk name: the field c is Unit.INSTANCE. */
public final class f_2 {
    public static final Unit c = Unit.INSTANCE;

    private f_2() {
    }
}
