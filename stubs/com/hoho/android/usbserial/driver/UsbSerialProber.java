/*
 * Stand-in for com.hoho.android.usbserial.driver.UsbSerialProber (usb-serial-for-android; not
 * served by any registry here): called members only. The default prober takes every device that
 * UsbManager lists (in a test: the ones added to Robolectric's ShadowUsbManager) as a serial
 * adapter; each driver's port talks to a new ELM327 stand-in (standin.elm327.Elm327Device).
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    /** One driver per listed device, in device-name order. */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbDevice> devices = new ArrayList<>(usbManager.getDeviceList().values());
        Collections.sort(devices, (a, b) -> a.getDeviceName().compareTo(b.getDeviceName()));
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : devices) {
            drivers.add(new CdcAcmSerialDriver(device));
        }
        return drivers;
    }
}
