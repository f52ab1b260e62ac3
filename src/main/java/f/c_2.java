/*
 * App-side name (R8) for androidx.core's ContextCompat.getMainExecutor: a(context) (stubs/).
 */
package f;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.util.concurrent.Executor;

public final class c_2 {
    private c_2() {
    }

    public static Executor a(Context context) {
        return ContextCompat.getMainExecutor(context);
    }
}
