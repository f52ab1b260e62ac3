/*
 * Holds one adapter session's shared state: the byte queue readers consume, the start time, a
 * running flag, a text log and a poller built around this session. Two helpers clamp a number to a
 * byte or 16-bit range before formatting it.
 */
package obd;

import java.io.Closeable;
import java.util.Arrays;

import kotlin.ranges.RangesKt;

public final class AdapterSession implements Closeable {
    public final QueueInputStream input = new QueueInputStream();
    public final long startTime = System.currentTimeMillis();
    public boolean running = true;
    public final StringBuilder log = new StringBuilder();
    public final PollTask poller = new PollTask(this, 2);

    /**
     * Marking the queue closed lets an empty QueueInputStream end reads with -1 and makes its
     * available throw.
     */
    public void close() {
        this.input.closed = true;
    }

    public static final String formatByte(double value) {
        String format = "";
        Object[] args = new Object[]{
                Integer.valueOf(RangesKt.coerceIn((int) value, 0, 255))
        };
        return String.format(format, Arrays.copyOf(args, 1));
    }

    public static final String formatWord(double value) {
        String format = "";
        Object[] args = new Object[]{
                Integer.valueOf(RangesKt.coerceIn((int) value, 0, 65535))
        };
        return String.format(format, Arrays.copyOf(args, 1));
    }
}
