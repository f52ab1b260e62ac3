/*
 * Turns a blocking byte queue into an InputStream. A producer calls enqueue and readers pull bytes
 * out with timeouts. The closed flag changes what an empty queue means, and InterruptedException
 * is passed on unchecked.
 */
package obd;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class QueueInputStream extends InputStream {
    public final LinkedBlockingQueue<Byte> queue = new LinkedBlockingQueue<>();
    public volatile boolean closed;

    public final void enqueue(byte[] data) {
        try {
            for (byte b : data) {
                this.queue.put(b);
            }
        } catch (InterruptedException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public int read() {
        try {
            // After 5 seconds with no byte this returns -1, whether or not the stream is closed.
            Byte b = this.queue.poll(5, TimeUnit.SECONDS);
            return b != null ? b & 0xff : -1;
        } catch (InterruptedException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public int read(byte[] b, int off, int len) {
        try {
            if (len == 0) {
                return 0;
            }
            // Only the first byte waits, for up to 5 seconds. A timeout gives -1 when closed and 0
            // otherwise, so open-stream callers must treat 0 as "try again".
            Byte first = this.queue.poll(5, TimeUnit.SECONDS);
            if (first == null) {
                if (this.closed) {
                    return -1;
                }
                return 0;
            }
            b[off] = first;
            int count = 1;
            // The remaining bytes are taken without waiting: with 3 bytes queued and len 8, the
            // call returns 3.
            while (count < len) {
                Byte next = this.queue.poll();
                if (next == null) {
                    break;
                }
                b[off + count] = next;
                count++;
            }
            return count;
        } catch (InterruptedException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public int available() throws IOException {
        // Bytes already queued can still be read after closing; the exception comes only once the
        // queue is empty.
        if (this.closed && this.queue.isEmpty()) {
            throw new IOException("adapter link closed");
        }
        return this.queue.size();
    }

    @Override
    public void close() {
        this.closed = true;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
