/*
 * Posted to the main thread by MirrorStream for every config frame: stores the picture size and
 * codec the phone announced on the controller and tells its size listener, if any.
 */
package app.car.ui;

import kotlin.jvm.functions.Function2;

public final class VideoConfigTask implements Runnable {
    public final MirrorController controller;
    public final int width;
    public final int height;
    public final int codecId;
    public final int codecSize;

    public VideoConfigTask(MirrorController controller, int width, int height, int codecId, int codecSize) {
        this.controller = controller;
        this.width = width;
        this.height = height;
        this.codecId = codecId;
        this.codecSize = codecSize;
    }

    @Override
    public void run() {
        MirrorController c = controller;
        c.videoWidth = width;
        c.videoHeight = height;
        c.codecId = codecId;
        c.codecSize = codecSize;
        Function2 listener = c.sizeListener;
        if (listener != null) {
            listener.invoke(width, height);
        }
    }
}
