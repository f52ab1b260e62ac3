package function;

import app.func.Action;

/** A function without arguments (kotlin Function0, invoke()), usable wherever an app.func.Action is expected. */
public interface Callback extends Action {
}
