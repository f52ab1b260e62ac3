/*
 * App-side name (R8) for androidx.core's handler executor: runs each task through the given
 * Handler (the framework does the work).
 */
package j;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class a_2 implements Executor {
    private final Handler handler;

    public a_2(Handler handler) {
        if (handler == null) {
            throw new NullPointerException("handler");
        }
        this.handler = handler;
    }

    @Override
    public void execute(Runnable command) {
        if (!handler.post(command)) {
            throw new RejectedExecutionException(handler + " is shutting down");
        }
    }
}
