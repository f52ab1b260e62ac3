/*
 * Hands the outcome of a ListenableFuture to a two-argument Kotlin function: a success calls it
 * with (result, null) and a failure with (null, error), the shape CarPaneAction's arity-2 codes
 * expect (for example code 17: the downloaded update file, or the error that stopped it).
 */
package app.async;

import com.google.common.util.concurrent.FutureCallback;

import kotlin.jvm.functions.Function2;

public final class FutureCallbackAdapter implements FutureCallback<Object> {
    public final Function2 callback;

    public FutureCallbackAdapter(Function2 callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(Object result) {
        callback.invoke(result, null);
    }

    @Override
    public void onFailure(Throwable error) {
        callback.invoke(null, error);
    }
}
