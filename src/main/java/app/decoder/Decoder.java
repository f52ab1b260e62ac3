/*
 * Declares the decoder lifecycle: dequeue buffers, queue subtitle input, set the start time, flush
 * and release.
 */
package app.decoder;

import subtitle.SubtitleInputBuffer;

/**
 * A media decoder.
 */
public interface Decoder {
    Object dequeueInputBuffer();

    Object dequeueOutputBuffer();

    void flush();

    void queueInputBuffer(SubtitleInputBuffer inputBuffer);

    void release();

    void setOutputStartTimeUs(long timeUs);
}
