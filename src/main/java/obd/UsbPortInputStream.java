/*
 * Wraps a USB serial port in an InputStream by buffering one port read at a time. readPos and
 * dataLength mark the unread part of buffer. available refills the buffer only when that part is
 * empty, and both read methods busy-wait on it.
 */
package obd;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.io.InputStream;

public final class UsbPortInputStream extends InputStream {
    public final byte[] buffer = new byte[1024];
    public int dataLength;
    public int readPos;

    public final UsbSerialPort port;

    public UsbPortInputStream(UsbSerialPort port) {
        this.port = port;
    }

    @Override
    public int read() throws IOException {
        // Each pass through the loop is a 50 ms port read, so this waits indefinitely while the
        // port is silent. It also waits when len is 0.
        while (available() <= 0) {
            // Spin until the port delivers data.
        }
        return this.buffer[this.readPos++] & 255;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        while (available() <= 0) {
            // Spin until the port delivers data.
        }
        // Copies only bytes already buffered: with dataLength 10, readPos 4 and len 100, the call
        // returns 6.
        int count = Math.min(len, this.dataLength - this.readPos);
        System.arraycopy(this.buffer, this.readPos, b, off, count);
        this.readPos += count;
        return count;
    }

    @Override
    public int available() throws IOException {
        int pos = this.readPos;
        int length = this.dataLength;
        if (pos < length) {
            return length - pos;
        }
        // Reading into the buffer replaces the old window, which is why it happens only after
        // every buffered byte has been consumed.
        int read = this.port.read(this.buffer, 50);
        if (read < 0) {
            throw new IOException("USB cable unplugged");
        }
        this.readPos = 0;
        this.dataLength = read;
        return read;
    }
}
