/*
 * App-side name (R8) for a media3 log helper: b(value, message, tag) logs message + value as a
 * warning (androidx.media3.common.util.Log in stubs/).
 */
package F0;

import androidx.media3.common.util.Log;

public final class a_2 {
    private a_2() {
    }

    public static void b(int value, String message, String tag) {
        Log.w(tag, message + value);
    }
}
