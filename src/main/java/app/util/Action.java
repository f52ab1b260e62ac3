package app.util;

/** A function without arguments (kotlin Function0, invoke()); the same type as app.func.Action. */
public interface Action extends app.func.Action {
}
