package functions;

import app.func.Action;

/** A function without arguments (kotlin Function0, invoke()); the same type as app.func.Action. */
public interface NoArgFunction extends Action {
}
