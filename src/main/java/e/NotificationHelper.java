/*
 * App-side name for androidx.core's NotificationManagerCompat: manager = the framework
 * NotificationManager of the context.
 */
package e;

import android.app.NotificationManager;
import android.content.Context;

public final class NotificationHelper {
    public final NotificationManager manager;

    public NotificationHelper(Context context) {
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
