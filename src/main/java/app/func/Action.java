package app.func;

import kotlin.jvm.functions.Function0;

/**
 * A function without arguments: kotlin.jvm.functions.Function0 under another name (invoke()). It
 * extends the raw type, as the compiled lambda classes do, so a class extending the raw
 * LambdaBase can implement it.
 */
@SuppressWarnings("rawtypes")
public interface Action extends Function0 {
}
