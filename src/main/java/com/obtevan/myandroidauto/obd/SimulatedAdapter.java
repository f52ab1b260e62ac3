/*
 * Simulates an OBD adapter, holding a queue-backed input stream, a creation timestamp, an echo
 * flag and a line buffer. Numeric readings are formatted as fixed-width uppercase hex, and close
 * just flags the input stream as closed.
 */
package com.obtevan.myandroidauto.obd;

import java.io.Closeable;
import java.util.Arrays;

import kotlin.ranges.RangesKt;
import obd.QueueInputStream;

/** Simulated OBD adapter. */
public final class SimulatedAdapter implements Closeable {
    public final QueueInputStream input = new QueueInputStream();
    public final long start = System.currentTimeMillis();
    public boolean echo = true;
    public final StringBuilder line = new StringBuilder();
    public final ObdUsb.Output output = new ObdUsb.Output(this, 2);

    // One-byte response as two hex digits, clamped to 0..255.
    public static final String respondByte(double value) {
        // Truncates before clamping: 300.7 becomes 300, clamps to 255 and prints FF; -3 prints 00.
        return String.format("%02X", Arrays.copyOf(new Object[]{Integer.valueOf(RangesKt.coerceIn((int) value, 0, 255))}, 1));
    }

    // Two-byte response as four hex digits, clamped to 0..65535.
    public static final String respondWord(double value) {
        return String.format("%04X", Arrays.copyOf(new Object[]{Integer.valueOf(RangesKt.coerceIn((int) value, 0, 65535))}, 1));
    }

    @Override
    public final void close() {
        input.closed = true;
    }
}
