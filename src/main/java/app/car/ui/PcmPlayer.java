/*
 * The player side of the phone-audio pipeline as its Java helpers see it: playing (the reader
 * loop of PhoneAudioStreamer runs while it is set), the open /phoneaudio connection (disconnected
 * from another thread to stop a blocked read) and the volume the output thread (DispatchTask kind
 * 17) applies to the AudioTrack. PhoneAudioStream is the player; it extends this class and keeps
 * these fields here, so the Kotlin stream and the Java threads share one copy.
 */
package app.car.ui;

import java.net.HttpURLConnection;

public abstract class PcmPlayer {
    /** Set by setPlaying; the streaming loop stops once it is cleared. */
    public volatile boolean playing;
    public volatile HttpURLConnection connection;
    /** 0..1, read once per 20 ms chunk by the output thread. */
    public volatile float volume = 1f;
}
