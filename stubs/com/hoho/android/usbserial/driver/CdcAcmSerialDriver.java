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
        this.ports = Collections.<UsbSerialPort>singletonList(new CdcAcmSerialPort(this, new Elm327Device()));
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
        private final UsbSerialDriver driver;
        private final Elm327Device elm;
        private volatile boolean open;
        private int baudRate = 9600;
        private boolean dtr;
        private boolean rts;

        public CdcAcmSerialPort(UsbSerialDriver driver, Elm327Device elm) {
            this.driver = driver;
            this.elm = elm;
        }

        /** The adapter behind this port (stand-in accessor, for tests). */
        public Elm327Device getElm327() {
            return elm;
        }

        @Override
        public UsbSerialDriver getDriver() {
            return driver;
        }

        @Override
        public int getPortNumber() {
            return 0;
        }

        @Override
        public synchronized void open(UsbDeviceConnection connection) throws IOException {
            if (connection == null) {
                throw new IOException("Connection is null");
            }
            if (open) {
                throw new IOException("Already open");
            }
            if (elm.isUnplugged()) {
                throw new IOException("Device detached");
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
        public boolean isOpen() {
            return open;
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

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            checkOpen();
            if (baudRate <= 0) {
                throw new IllegalArgumentException("Invalid baud rate: " + baudRate);
            }
            this.baudRate = baudRate;
        }

        /** The last baud rate set (stand-in accessor; a CDC port carries any rate). */
        public int getBaudRate() {
            return baudRate;
        }

        @Override
        public void setDTR(boolean value) throws IOException {
            checkOpen();
            dtr = value;
        }

        @Override
        public void setRTS(boolean value) throws IOException {
            checkOpen();
            rts = value;
        }

        private void checkOpen() throws IOException {
            if (!open) {
                throw new IOException("Port not open");
            }
            if (elm.isUnplugged()) {
                throw new IOException("USB get_status request failed");
            }
        }
    }
}
