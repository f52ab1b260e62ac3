/*
 * The buffer side of the phone-audio pipeline as the output thread (DispatchTask kind 17) sees it:
 * stopped ends playback, hasData tells when enough is buffered to start or resume the track, and
 * read takes the next chunk. AudioRingBuffer is the buffer; it extends this class.
 */
package app.car.ui;

public abstract class PcmBuffer {
    /**
     * Set by the reader (PhoneAudioStream) when the stream ends, under the buffer's lock, so a
     * waiting output thread wakes and sees it.
     */
    public volatile boolean stopped;

    /** True once enough audio is buffered to play without stutter; may wait briefly. */
    public abstract boolean hasData() throws InterruptedException;

    /** Copies up to dst.length buffered bytes into dst and returns how many; may wait briefly. */
    public abstract int read(byte[] dst) throws InterruptedException;
}
