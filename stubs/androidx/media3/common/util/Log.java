/*
 * Stand-in for androidx.media3.common.util.Log (not served by any registry here): called members
 * only. Writes to android.util.Log.
 */
package androidx.media3.common.util;

public final class Log {
    private Log() {
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    public static void w(String tag, String message, Throwable throwable) {
        android.util.Log.w(tag, message, throwable);
    }
}
