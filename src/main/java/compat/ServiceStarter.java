/*
 * androidx.core's ContextCompat.startForegroundService under another name (stubs/).
 */
package compat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

public final class ServiceStarter {
    /**
     * The private constructor keeps this static-only holder from being instantiated.
     */
    private ServiceStarter() {
    }

    /**
     * On API 26 and later the started service must call startForeground promptly; earlier versions
     * start it as an ordinary service.
     */
    public static ComponentName startForegroundService(Context context, Intent intent) {
        return ContextCompat.startForegroundService(context, intent);
    }
}
