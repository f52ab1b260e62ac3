package functions;

import app.func.Callback1;

/** A function of one argument (kotlin Function1, invoke(p)); the same type as app.func.Callback1. */
public interface OneArgFunction extends Callback1 {
}
