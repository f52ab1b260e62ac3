package checks;

/** Base class of the compiled Kotlin lambda classes (kotlin.jvm.internal.Lambda) under another name. */
public abstract class LambdaBase<R> extends app.lang.LambdaBase<R> {
    public LambdaBase(int arity) {
        super(arity);
    }
}
