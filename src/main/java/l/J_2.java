/*
 * App-side name (R8) for media3's MediaItem factory: b(uri) = MediaItem.fromUri(uri) (stubs/).
 */
package l;

import androidx.media3.common.MediaItem;

public final class J_2 {
    private J_2() {
    }

    public static MediaItem b(String uri) {
        return MediaItem.fromUri(uri);
    }
}
