/*
 * Holds the state of one Bluetooth LE link to an adapter: a table of known service and
 * characteristic UUID profiles, latches and volatile fields shared with the callback objects it
 * creates with itself, and the current BluetoothGatt handle and characteristic. close() marks the
 * shared input queue closed before it tears down the GATT connection, so readers of that queue are
 * flagged before the link goes away.
 */
package obd;


import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import java.io.Closeable;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import kotlin.Triple;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

public final class BleGattClient implements Closeable {
    // Known adapter profiles: a service UUID followed by two characteristic UUIDs.
    public static final List serviceProfiles;
    /**
     * Fixed descriptor UUID kept apart from the profile table; both are built once when the class
     * loads.
     */
    public static final UUID clientConfigUuid;
    public final QueueInputStream input = new QueueInputStream();
    public final CountDownLatch readyLatch = new CountDownLatch(1);
    /**
     * Volatile and not final, so a fresh one-count latch can be swapped in and other threads see
     * the new one.
     */
    public volatile CountDownLatch writeLatch = new CountDownLatch(1);
    /**
     * Starts at 20 and is volatile, so an update made on another thread is seen without locking.
     */
    public volatile int mtuSize = 20;
    public volatile String lastMessage;
    public final GattCallback gattCallback = new GattCallback(this);
    public final PollTask notifyCallback = new PollTask(this, 0);
    public BluetoothGatt gatt = null;
    public BluetoothGattCharacteristic characteristic = null;

    static {
        UUID uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        Intrinsics.checkNotNullExpressionValue(uuid, "fromString(...)");
        clientConfigUuid = uuid;
        // Five profiles in a fixed order; in the first and fourth, the two characteristic UUIDs
        // are the same.
        serviceProfiles = ArraysKt.asList(new Triple[]{new Triple(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"), UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")), new Triple(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"), UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")), new Triple(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"), UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"), UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")), new Triple(UUID.fromString("e7810a71-73ae-499d-8c15-faa9aef0c3f2"), UUID.fromString("bef8d6c9-9c21-4c9e-b632-bd58c1009f9f"), UUID.fromString("bef8d6c9-9c21-4c9e-b632-bd58c1009f9f")), new Triple(UUID.fromString("000018f0-0000-1000-8000-00805f9b34fb"), UUID.fromString("00002af1-0000-1000-8000-00805f9b34fb"), UUID.fromString("00002af0-0000-1000-8000-00805f9b34fb"))});
    }

    public BleGattClient(Context context, BluetoothDevice device) {
    }

    @Override // java.io.Closeable, java.lang.AutoCloseable
    public final void close() {
        // Set first, so the queue is marked closed even if the teardown below throws.
        this.input.closed = true;
        try {
            BluetoothGatt bluetoothGatt = this.gatt;
            if (bluetoothGatt != null) {
                // Disconnect comes before close; each step rereads the field and skips a null
                // handle.
                bluetoothGatt.disconnect();
            }
            BluetoothGatt bluetoothGatt2 = this.gatt;
            if (bluetoothGatt2 != null) {
                bluetoothGatt2.close();
            }
        } catch (Exception unused) {
        }
        // Cleared whether or not teardown threw, because exceptions are swallowed above; a second
        // close() then finds no handle to act on.
        this.gatt = null;
    }
}
