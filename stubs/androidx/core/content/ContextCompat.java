/*
 * Stand-in for androidx.core.content.ContextCompat (not served by any registry here): called members
 * only. Each call goes to the framework method of the running API level.
 */
package androidx.core.content;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public class ContextCompat {
    protected ContextCompat() {
    }

    @SuppressWarnings("deprecation")
    public static int getColor(Context context, int id) {
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColor(id);
        }
        return context.getResources().getColor(id);
    }

    /** Runs tasks on the context's main thread. */
    public static Executor getMainExecutor(Context context) {
        if (Build.VERSION.SDK_INT >= 28) {
            return context.getMainExecutor();
        }
        final Handler handler = new Handler(context.getMainLooper());
        return command -> {
            if (!handler.post(command)) {
                throw new RejectedExecutionException(handler + " is shutting down");
            }
        };
    }

    /** startForegroundService from API 26, startService before. */
    public static ComponentName startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            return context.startForegroundService(intent);
        }
        return context.startService(intent);
    }
}
