/*
 * Process-wide settings kept in volatile statics, so changes are visible across threads.
 */
package app.car;

import android.graphics.Bitmap;

public abstract class StreamConfig {
    public static volatile int frameRate = 60;
    public static volatile int maxEntries = 200;
    public static volatile Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
}
