/*
 * Fixed-size byte ring buffer for audio, guarded by a single lock. writeSamples feeds it in whole
 * 4-byte units and holds back any trailing partial unit until more bytes arrive. read, skip and
 * awaitBuffered consume from the front. When a write would overflow, the oldest bytes are dropped.
 */
package app.car.ui;

public final class AudioRingBuffer extends PcmBuffer {
    /**
     * Capacity is fixed; once full, a write drops the oldest data instead of blocking.
     */
    public final byte[] buffer = new byte[768000];
    public int readIndex;
    public int available;
    public final byte[] pendingBytes = new byte[4];
    public int pendingLength;
    public final Object lock = new Object();

    public final boolean awaitBuffered() throws InterruptedException {
        synchronized (lock) {
            // Waits once for up to 200 ms, or until notified, then reports whether at least 124800
            // bytes are buffered. It does not loop until that is true.
            if (available < 124800 && !stopped) lock.wait(200);
            return available >= 124800;
        }
    }

    @Override
    public final boolean hasData() throws InterruptedException {
        return awaitBuffered();
    }

    @Override
    public final int read(byte[] dst) throws InterruptedException {
        synchronized (lock) {
            // Waits at most 150 ms once, and may return 0 with nothing read. The copy loop runs at
            // most twice, splitting where the data wraps past the end of the array.
            if (available == 0 && !stopped) lock.wait(150);
            int n = Math.min(dst.length, available);
            if (n == 0) return 0;
            int left = n;
            int to = 0;
            while (left > 0) {
                int c = Math.min(left, buffer.length - readIndex);
                System.arraycopy(buffer, readIndex, dst, to, c);
                readIndex = (readIndex + c) % buffer.length;
                to += c;
                left -= c;
            }
            available -= n;
            return n;
        }
    }

    public final void skip(int bytes) {
        synchronized (lock) {
            // Rounds down to a multiple of 4, so the read position stays aligned to 4-byte units:
            // skip(10) drops 8 bytes.
            int n = Math.min(available, bytes - bytes % 4);
            readIndex = (readIndex + n) % buffer.length;
            available -= n;
        }
    }

    public final void writeSamples(byte[] buf, int len) {
        synchronized (lock) {
            int i = 0;
            // First completes a partial unit held from the previous call. For example, with 3
            // pending bytes and len 9, one byte completes the unit, the next 8 bytes are written
            // aligned, and nothing is left over.
            while (1 <= pendingLength && pendingLength < 4 && i < len) {
                pendingBytes[pendingLength++] = buf[i];
                i++;
            }
            if (pendingLength == 4) {
                write(0, 4, pendingBytes);
                pendingLength = 0;
            }
            int rest = len - i;
            int aligned = rest - rest % 4;
            int j = i + aligned;
            write(i, aligned, buf);
            while (j < len) {
                pendingBytes[pendingLength++] = buf[j];
                j++;
            }
            // Wakes readers blocked in read or awaitBuffered.
            lock.notifyAll();
        }
    }

    public final void write(int off, int len, byte[] data) {
        // Does not take the lock itself; writeSamples calls it while holding the lock.
        if (len <= 0) return;
        // Overflow advances the read index past the oldest bytes. With 767990 bytes available and
        // a 20-byte write, 10 bytes are dropped from the front.
        int overflow = (available + len) - buffer.length;
        if (overflow > 0) {
            readIndex = (readIndex + overflow) % buffer.length;
            available -= overflow;
        }
        int write = (readIndex + available) % buffer.length;
        int left = len;
        int from = off;
        while (left > 0) {
            int c = Math.min(left, buffer.length - write);
            System.arraycopy(data, from, buffer, write, c);
            write = (write + c) % buffer.length;
            from += c;
            left -= c;
        }
        available += len;
    }
}
