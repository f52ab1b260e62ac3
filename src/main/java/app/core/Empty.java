package app.core;

import kotlin.Unit;

/** kotlin.Unit under another name: INSTANCE is Unit.INSTANCE, the result of functions returning nothing. */
public final class Empty {
    public static final Unit INSTANCE = Unit.INSTANCE;

    private Empty() {
    }
}
