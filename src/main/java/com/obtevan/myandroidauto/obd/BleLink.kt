/*
 * Opens a GATT connection to an ELM327 adapter and turns it into a pair of byte streams:
 * notification payloads are queued on input, and write() pushes command bytes through one
 * characteristic. The constructor blocks on the ready latch while the callbacks run, in this
 * order: connect, MTU request, service discovery, characteristic choice and the notification
 * descriptor write. Any of these steps may instead set failure and release the latch. The
 * callbacks run on a Bluetooth thread while write() runs on the caller's thread, so failure, mtu
 * and the per-chunk writeDone latch are volatile and shared between them.
 */
package com.obtevan.myandroidauto.obd

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import java.io.Closeable
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import obd.QueueInputStream

/**
 * ELM327 link over Bluetooth Low Energy. The adapter's GATT serial service is discovered (a known
 * service first, otherwise any service with a write and a notify/indicate characteristic); its
 * notifications feed [input] and outbound commands go through its write characteristic.
 */
@SuppressLint("MissingPermission")
class BleLink(context: Context, device: BluetoothDevice) : Closeable {

    val input = QueueInputStream()
    val output = ObdUsb.Output(this)

    /**
     * Holds the first error only, because the disconnect handler keeps an earlier message; a
     * non-null value after construction means close() has already run.
     */
    @Volatile var failure: String? = null

    /**
     * Several paths may count this down, but after the first any extra countDown does nothing, so
     * the constructor returns on whichever outcome comes first.
     */
    val ready = CountDownLatch(1)
    /**
     * A new latch replaces this one for every chunk in write(), so onCharacteristicWrite counts
     * down the latch of the chunk that is currently waiting.
     */
    @Volatile var writeDone = CountDownLatch(1)
    @Volatile var mtu = 20                      // ~23-3 default; refined after the MTU exchange
    var writeChar: BluetoothGattCharacteristic? = null
    var gatt: BluetoothGatt? = null

    val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                // When the MTU request cannot be issued, discovery starts here; otherwise
                // onMtuChanged starts it, so discovery is requested once on either path.
                BluetoothProfile.STATE_CONNECTED -> if (!g.requestMtu(185)) g.discoverServices()
                BluetoothProfile.STATE_DISCONNECTED -> {
                    failure = failure ?: "Bluetooth LE adapter disconnected"
                    // This branch is also reached after a successful setup, so a later drop marks
                    // the input stream closed as well.
                    input.closed = true
                    ready.countDown()                        // wake the constructor's await on a LE failure
                }
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            // Example: an agreed MTU of 185 gives 182-byte chunks, while a reply of 23 or less
            // keeps the 20-byte floor.
            this@BleLink.mtu = (mtu - 3).coerceAtLeast(20)   // ATT header is 3 bytes
            g.discoverServices()
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            // KNOWN is tried in list order, and an entry counts only when its service and both
            // characteristics exist; where the write and notify UUIDs are equal, both halves of
            // the pair are the same characteristic.
            val pick = KNOWN.firstNotNullOfOrNull { (svc, w, n) ->
                val s = g.getService(svc) ?: return@firstNotNullOfOrNull null
                val wc = s.getCharacteristic(w) ?: return@firstNotNullOfOrNull null
                s.getCharacteristic(n)?.let { wc to it }
            } ?: g.services.firstNotNullOfOrNull { s ->
                val wc = s.characteristics.firstOrNull {
                    // The fallback scans services in the order the stack reports them and takes
                    // the first writable and the first notify- or indicate-capable characteristic
                    // of one service, which may be one and the same.
                    it.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or
                        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                } ?: return@firstNotNullOfOrNull null
                val n = s.characteristics.firstOrNull {
                    it.properties and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or
                        BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                } ?: return@firstNotNullOfOrNull null
                wc to n
            }
            if (pick == null) {
                failure = "this Bluetooth LE device has no OBD (serial) service"
                ready.countDown()
                return
            }
            writeChar = pick.first
            val notifyChar = pick.second
            // This only enables local delivery; the peripheral starts sending once its
            // configuration descriptor is written below.
            g.setCharacteristicNotification(notifyChar, true)
            val cccd = notifyChar.getDescriptor(CCCD)
            // Without that descriptor the link counts as ready with no failure, relying on local
            // enabling alone.
            if (cccd == null) { ready.countDown(); return }
            // Notification is preferred when a characteristic offers both notify and indicate.
            val enableValue = if (notifyChar.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0)
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            else
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            // API 33 and later pass the value with the call, while older releases read it from the
            // descriptor object, so there it is set first.
            if (Build.VERSION.SDK_INT >= 33) {
                g.writeDescriptor(cccd, enableValue)
            } else {
                @Suppress("DEPRECATION")
                cccd.value = enableValue
                @Suppress("DEPRECATION")
                g.writeDescriptor(cccd)
            }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            // A refused notification write means no answers can arrive, so the link fails now.
            if (status != BluetoothGatt.GATT_SUCCESS) failure = "Bluetooth LE adapter refused notifications ($status)"
            ready.countDown()            // LE notifications are live — the constructor may return
        }

        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            c: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            // The copy keeps the queued array separate from the one the stack passed in.
            input.enqueue(value.copyOf())
        }

        // Pre-33 API delivers the payload through the characteristic getter.
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // The SDK guard stops this from adding a second copy on 33+, where the ByteArray
            // overload already queues them.
            if (Build.VERSION.SDK_INT < 33) c.value?.let { input.enqueue(it.copyOf()) }
        }

        override fun onCharacteristicWrite(
            g: BluetoothGatt,
            c: BluetoothGattCharacteristic,
            status: Int,
        ) {
            // The latch is counted down whatever the status, so write() learns only that the chunk
            // finished, not whether it succeeded.
            writeDone.countDown()
        }
    }

    init {
        // autoConnect is false, so this is a direct connection attempt, and the callback drives
        // the rest of setup.
        gatt = device.connectGatt(context, false, callback)
        // Block the caller until the serial service is subscribed, or fail.
        if (!ready.await(20, TimeUnit.SECONDS) && failure == null) failure = "Bluetooth LE connection timed out"
        // The object is still constructed after a failure; callers see a non-null failure and an
        // input stream already marked closed.
        if (failure != null) close()
    }

    /**
     * Sends bytes to the adapter through the write characteristic, in pieces of at most mtu bytes,
     * waiting up to 2 s for each write to be confirmed.
     */
    @Suppress("DEPRECATION")
    fun write(bytes: ByteArray) {
        // gatt is null after close() and writeChar stays null until a service was chosen; either
        // case throws IOException before anything is sent.
        val g = gatt ?: throw java.io.IOException("Bluetooth LE adapter not connected")
        val c = writeChar ?: throw java.io.IOException("Bluetooth LE adapter has no write characteristic")
        var off = 0
        while (off < bytes.size) {
            // Example: with mtu 20, 45 bytes go out as chunks 0–20, 20–40 and 40–45.
            val end = minOf(bytes.size, off + mtu)
            val piece = bytes.copyOfRange(off, end)
            // The fresh latch is published before the write is queued, so a fast callback cannot
            // count down the previous chunk's latch.
            writeDone = CountDownLatch(1)
            // Acknowledged writes are used whenever the characteristic supports them; otherwise
            // the chunk is sent without response.
            val noResponse = c.properties and BluetoothGattCharacteristic.PROPERTY_WRITE == 0
            val type = if (noResponse) BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                else BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            val queued = if (Build.VERSION.SDK_INT >= 33) {
                // This overload reports a status code and the older one a boolean; both become
                // queued, and a refusal aborts the remaining chunks.
                g.writeCharacteristic(c, piece, type) == android.bluetooth.BluetoothStatusCodes.SUCCESS
            } else {
                c.writeType = type
                c.value = piece
                g.writeCharacteristic(c)
            }
            if (!queued) throw java.io.IOException("Bluetooth LE write refused")
            // A missing confirmation is fatal only for acknowledged writes; a no-response chunk
            // moves on after the wait, so each one can take up to 2 s when no callback comes.
            if (!writeDone.await(2, TimeUnit.SECONDS) && !noResponse)
                throw java.io.IOException("Bluetooth LE write not confirmed")
            off = end
        }
    }

    override fun close() {
        // Input is marked closed before the GATT calls, so readers see the closed flag even if
        // those calls throw; their exceptions are ignored.
        input.closed = true
        try { gatt?.disconnect(); gatt?.close() } catch (e: Exception) {}
        // With gatt cleared, later write() calls throw at once and a second close() does no GATT
        // work.
        gatt = null
    }

    /**
     * KNOWN entries are tried in list order, so an earlier match wins when a device exposes
     * several of these services.
     */
    companion object {
        /** Standard Client Characteristic Configuration descriptor (enables notifications). */
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** Known ELM327 BLE serial services: (service, write char, notify char). */
        val KNOWN: List<Triple<UUID, UUID, UUID>> = listOf(
            Triple(
                UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
            ),
            Triple(
                UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"),
            ),
            Triple(
                UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"),
                UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
                UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"),
            ),
            Triple(
                UUID.fromString("e7810a71-73ae-499d-8c15-faa9aef0c3f2"),
                UUID.fromString("bef8d6c9-9c21-4c9e-b632-bd58c1009f9f"),
                UUID.fromString("bef8d6c9-9c21-4c9e-b632-bd58c1009f9f"),
            ),
            Triple(
                UUID.fromString("000018f0-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("00002af1-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("00002af0-0000-1000-8000-00805f9b34fb"),
            ),
        )
    }
}
