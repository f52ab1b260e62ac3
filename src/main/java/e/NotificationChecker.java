/*
 * App-side name for androidx.core's NotificationManagerCompat.areNotificationsEnabled: asks the
 * framework from API 24 (before it, notifications count as enabled).
 */
package e;

import android.app.NotificationManager;
import android.os.Build;

public final class NotificationChecker {
    private NotificationChecker() {
    }

    public static boolean areEnabled(NotificationManager manager) {
        if (Build.VERSION.SDK_INT >= 24) {
            return manager == null || manager.areNotificationsEnabled();
        }
        return true;
    }
}
