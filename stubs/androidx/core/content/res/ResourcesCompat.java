/*
 * Stand-in for androidx.core.content.res.ResourcesCompat (not served by any registry here): called
 * members only. Each call goes to the framework method of the running API level.
 */
package androidx.core.content.res;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Build;

public final class ResourcesCompat {
    private ResourcesCompat() {
    }

    @SuppressWarnings("deprecation")
    public static ColorStateList getColorStateList(Resources res, int id, Resources.Theme theme) {
        if (Build.VERSION.SDK_INT >= 23) {
            return res.getColorStateList(id, theme);
        }
        return res.getColorStateList(id);
    }
}
