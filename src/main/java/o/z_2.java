/*
 * App-side name (R8) for media3's Util: a = SDK_INT (androidx.media3.common.util.Util in stubs/).
 */
package o;

import androidx.media3.common.util.Util;

public final class z_2 {
    public static final int a = Util.SDK_INT;

    private z_2() {
    }
}
