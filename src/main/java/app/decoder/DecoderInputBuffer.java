/*
 * Abstract input buffer that adds a timestamp and an end-of-stream marker to c_2; subclasses
 * provide ensureSpaceForWrite.
 */
package app.decoder;

import Z.c_2;

public abstract class DecoderInputBuffer extends c_2 {
    public long timeUs;

    /** Resets the flags, the time and the end-of-stream marker. */
    public void clear() {
        h = 0;
        timeUs = 0L;
        endOfStream = false;
    }

    public abstract void ensureSpaceForWrite();

    public boolean endOfStream;
}
