package S0;

import app.lang.LambdaBase;

/**
 * Base class of the compiled Kotlin lambda classes (kotlin.jvm.internal.Lambda) under its shrunk
 * name. Subclasses implement R0.a_2 .. R0.d_2 and pass their arity. It extends the raw type, as
 * the compiled lambda classes do, so a subclass may implement functions of several arities.
 */
@SuppressWarnings("rawtypes")
public abstract class b_2 extends LambdaBase {
    public b_2(int arity) {
        super(arity);
    }
}
