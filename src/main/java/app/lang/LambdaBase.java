package app.lang;

import kotlin.jvm.internal.Lambda;

/**
 * Base class of the compiled Kotlin lambda classes: kotlin.jvm.internal.Lambda under another name.
 * The arity is the number of parameters of the function the subclass implements.
 */
public abstract class LambdaBase<R> extends Lambda<R> {
    public LambdaBase(int arity) {
        super(arity);
    }
}
