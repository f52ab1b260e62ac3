/*
 * Stand-in for com.hoho.android.usbserial.driver.UsbSerialPort (usb-serial-for-android; not served
 * by any registry here): called members only. The ports of this stand-in talk to a plain ELM327
 * stand-in (standin.elm327.Elm327Device) instead of USB hardware.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.Closeable;
import java.io.IOException;

public interface UsbSerialPort extends Closeable {
    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    /** Opens the port over connection (from UsbManager.openDevice). */
    void open(UsbDeviceConnection connection) throws IOException;

    @Override
    void close() throws IOException;

    /** Waits up to timeout ms (0: no limit) for data; returns the byte count, 0 when none came. */
    int read(byte[] dest, int timeout) throws IOException;

    /** Sends all of src within timeout ms (0: no limit). */
    void write(byte[] src, int timeout) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;
}
