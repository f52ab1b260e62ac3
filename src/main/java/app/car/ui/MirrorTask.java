/*
 * Runs one of three jobs for a MirrorStream, chosen by mode. Mode 0 is the streaming loop: it
 * calls streamMirror repeatedly while the stream is running and the thread is not interrupted.
 * Errors are posted to the stream's handler, and each retry waits a little longer. Mode 1
 * disconnects the stream's current HttpURLConnection and ignores any error. Any other mode passes
 * null to the sink's onResult, but only while the stream is still running.
 */
package app.car.ui;

import android.util.Log;

import app.worker.DispatchTask;

import java.net.HttpURLConnection;

import kotlin.text.StringsKt;

public final class MirrorTask implements Runnable {
    public final int mode;
    public final MirrorStream player;

    /** For the decoder's drain thread, which knows the stream as its MirrorController. */
    public MirrorTask(MirrorController controller, int mode) {
        this((MirrorStream) controller, mode);
    }

    public MirrorTask(MirrorStream stream, int mode) {
        this.mode = mode;
        this.player = stream;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int mode = this.mode;
        MirrorStream mirrorStream = this.player;
        switch (mode) {
            case 0:
                try {
                    // Asks for a higher than default thread priority; a failure is ignored and
                    // streaming goes on at normal priority.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
                } catch (Exception unused) {
                }
                int failures = 0;
                while (mirrorStream.running && !Thread.currentThread().isInterrupted()) {
                    try {
                        mirrorStream.streamMirror();
                        // A normal return from streamMirror resets the failure count, so the next
                        // wait is the short 300 ms.
                        failures = 0;
                    } catch (Exception e2) {
                        // Interruption ends the loop at once, and a stream that has been stopped
                        // exits without logging or reporting.
                        if (e2 instanceof InterruptedException) {
                            return;
                        }
                        if (!mirrorStream.running) {
                            break;
                        }
                        failures++;
                        Log.w("MirrorPlayer", "Mirror stream failed (" + failures + "): " + e2);
                        String message = e2.getMessage();
                        // The error text goes to the stream's handler as a DispatchTask; when
                        // getMessage is null, or StringsKt.isBlank is true for it, the exception's
                        // toString is sent instead.
                        mirrorStream.handler.post(new DispatchTask(mirrorStream, (message == null || StringsKt.isBlank(message)) ? e2.toString() : message, 16));
                    }
                    // Retry with a growing delay after failures, capped at five seconds.
                    try {
                        // The first failure waits 1 s, the second 2 s, and from the fifth on it
                        // waits 5 s.
                        Thread.sleep(failures == 0 ? 300L : Math.min(5000L, failures * 1000L));
                    } catch (InterruptedException ignored) {
                        return;
                    }
                }
                return;
            case 1:
                try {
                    // The connection field is read once, so it is tested and disconnected as the
                    // same object.
                    HttpURLConnection connection = mirrorStream.connection;
                    if (connection != null) {
                        connection.disconnect();
                    }
                } catch (Exception ignored) {
                }
                return;
            default:
                // Checking running first means a stream that has already stopped never reports to
                // its sink.
                if (mirrorStream.running) {
                    mirrorStream.sink.onResult(null);
                }
                return;
        }
    }
}
