/*
 * Stand-in for com.hoho.android.usbserial.driver.CdcAcmSerialDriver (usb-serial-for-android; not
 * served by any registry here): called members only. Its one port talks to a new plain ELM327
 * stand-in (standin.elm327.Elm327Device) instead of the USB device.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Collections;
import java.util.List;

import standin.elm327.Elm327Device;

public class CdcAcmSerialDriver implements UsbSerialDriver {
    private final UsbDevice device;
    private final List<UsbSerialPort> ports;

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
        this.ports = Collections.<UsbSerialPort>singletonList(new CdcAcmSerialPort(new Elm327Device()));
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    /** The port: bytes written go to the ELM327 stand-in, its answers are read back. */
    public static class CdcAcmSerialPort implements UsbSerialPort {
        private final Elm327Device elm;
        private volatile boolean open;

        public CdcAcmSerialPort(Elm327Device elm) {
            this.elm = elm;
        }

        /**
         * Here the connection is only checked for null and never used, and the port only marks
         * itself open; the library's port claims the USB device's interfaces through it.
         */
        @Override
        public synchronized void open(UsbDeviceConnection connection) throws IOException {
            if (connection == null) {
                throw new IOException("Connection is null");
            }
            if (open) {
                throw new IOException("Already open");
            }
            open = true;
        }

        @Override
        public synchronized void close() throws IOException {
            if (!open) {
                throw new IOException("Already closed");
            }
            open = false;
        }

        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            checkOpen();
            try {
                return elm.read(dest, timeout);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("read interrupted");
            }
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            checkOpen();
            elm.write(src, 0, src.length);
        }

        /**
         * Only the open state and a positive baud rate are checked here, and dataBits, stopBits
         * and parity are ignored; nothing is set on any device.
         */
        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            checkOpen();
            if (baudRate <= 0) {
                throw new IllegalArgumentException("Invalid baud rate: " + baudRate);
            }
        }

        private void checkOpen() throws IOException {
            if (!open) {
                throw new IOException("Port not open");
            }
        }
    }
}
