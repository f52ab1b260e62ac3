/*
 * Stand-in for com.hoho.android.usbserial.driver.UsbSerialDriver (usb-serial-for-android; not served
 * by any registry here): called members only. The drivers of this stand-in talk to a plain ELM327
 * stand-in (standin.elm327.Elm327Device) instead of USB hardware.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
