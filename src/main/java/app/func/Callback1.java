package app.func;

import kotlin.jvm.functions.Function1;

/**
 * A function of one argument: kotlin.jvm.functions.Function1 under another name (invoke(p)). It
 * extends the raw type, as the compiled lambda classes do, so a class extending the raw
 * LambdaBase can implement it.
 */
@SuppressWarnings("rawtypes")
public interface Callback1 extends Function1 {
}
