/*
 * Stand-in for androidx.media3.common.util.Util (not served by any registry here): called members
 * only.
 */
package androidx.media3.common.util;

import android.os.Build;

public final class Util {
    /** The device's API level. */
    public static final int SDK_INT = Build.VERSION.SDK_INT;

    private Util() {
    }
}
