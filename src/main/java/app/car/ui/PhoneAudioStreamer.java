/*
 * Runnable with two jobs selected by mode, both acting on one PhoneAudioStream. Mode 0 is the
 * streaming loop: it keeps calling streamAudio while the stream's playing flag is set, with
 * backoff after failures. Any other mode disconnects the stream's HTTP connection.
 */
package app.car.ui;

import android.util.Log;

import java.net.HttpURLConnection;

import kotlin.jvm.internal.Intrinsics;

public final class PhoneAudioStreamer implements Runnable {

    public final int mode;

    public final PhoneAudioStream owner;

    public PhoneAudioStreamer(PhoneAudioStream phoneAudioStream, int mode) {
        this.mode = mode;
        this.owner = phoneAudioStream;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                PhoneAudioStream phoneAudioStream = owner;
                phoneAudioStream.getClass();
                try {
                    // If setting the audio priority fails, streaming continues at the default
                    // priority.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                } catch (Exception unused) {
                }
                int attempt = 0;
                while (phoneAudioStream.playing && !Thread.currentThread().isInterrupted()) {
                    try {
                        phoneAudioStream.streamAudio();
                        // A successful pass resets the failure count, so the short retry delay is
                        // used again.
                        attempt = 0;
                    } catch (Exception e) {
                        // streamAudio can throw InterruptedException without declaring it
                        if (e instanceof InterruptedException) return;
                        if (!phoneAudioStream.playing) return;
                        attempt++;
                        Log.w("PhoneAudio", "Phone audio stream failed (" + attempt + "): " + e.getMessage());
                        // Logs to the player only on the first failure and on every tenth one, for
                        // example attempts 1, 10 and 20, so a long outage does not flood the log.
                        if (attempt == 1 || attempt % 10 == 0) {
                            phoneAudioStream.player.log("phone audio stream failed (" + attempt + "): " + e);
                        }
                    }
                    try {
                        // Waits 300 ms after a success; after failures, waits 1000 ms per attempt,
                        // capped at 5000 ms. Attempt 3 waits 3000 ms; attempt 7 waits 5000 ms. An
                        // interrupt during the wait ends the loop.
                        Thread.sleep(attempt == 0 ? 300L : Math.min(5000L, attempt * 1000L));
                    } catch (InterruptedException ignored) {
                        return;
                    }
                }
                return;
            default:
                PhoneAudioStream phoneAudioStream2 = owner;
                Intrinsics.checkNotNullParameter(phoneAudioStream2, "this$0");
                try {
                    // Disconnecting from this task lets a blocked read in the streaming loop fail,
                    // after which the loop checks playing again.
                    HttpURLConnection httpURLConnection = phoneAudioStream2.connection;
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                } catch (Exception unused2) {
                }
                return;
        }
    }
}
