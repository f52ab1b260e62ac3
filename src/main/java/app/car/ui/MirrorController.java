/*
 * The screen-mirror session as its helpers see it: the running flag, the main-thread handler that
 * MirrorTask and VideoConfigTask are posted to, the open HTTP connection, the sink for status
 * messages and the size of the picture the phone sends. MirrorStream is the controller; it extends
 * this class and keeps these fields here, so Java helpers (MirrorTask, the decoder's drain thread,
 * AdvanceTask kind 5) and the Kotlin stream share one copy. TextAnnouncer gives DispatchTask kind
 * 16 the enabled flag (set with running) and the sink as output.
 */
package app.car.ui;

import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;

import kotlin.jvm.functions.Function2;

public abstract class MirrorController extends TextAnnouncer {
    /** True from updateSurface with a valid surface until stop. */
    public volatile boolean running;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** The mirror request in flight, so stop can disconnect it from another thread. */
    public volatile HttpURLConnection connection;
    /** Told null once the first picture is shown, or the text of a failure. */
    public final ActionTask sink;

    /** Size of the mirrored picture from the last config frame, 0 before the first one. */
    public volatile int videoWidth;
    public volatile int videoHeight;
    /** Codec id and size of the codec data of the last config frame, as the phone sent them. */
    public volatile int codecId;
    public volatile int codecSize;

    /**
     * Told (on the main thread) the picture size (width, height) of every new config frame, so the
     * view can keep the phone's aspect ratio; may be null.
     */
    public volatile Function2 sizeListener;

    protected MirrorController(ActionTask sink) {
        super(sink);
        this.sink = sink;
    }
}
