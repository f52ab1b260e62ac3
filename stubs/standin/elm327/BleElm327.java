/*
 * Stand-in for an ELM327 OBD-II adapter that talks Bluetooth LE (hardware; nothing a registry
 * serves): the adapter's GATT side. Its serial service (0xFFE0, as on the common HM-10 style
 * adapters) has one characteristic (0xFFE1) that the host writes commands to and that notifies the
 * answers, with the Client Characteristic Configuration descriptor the host writes to subscribe.
 * Behind it sits an Elm327Device, which computes the answers.
 *
 * wrap(host) puts the adapter on a GATT connection, between the radio and the host's callback:
 * every event goes on to the host; a write to the serial characteristic also goes to the ELM327,
 * and once the host has subscribed, what the ELM327 answers comes back as notifications of at most
 * the negotiated MTU less the 3-byte ATT header (20 bytes before any MTU exchange).
 */
package standin.elm327;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.UUID;

public class BleElm327 {
    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final Elm327Device elm = new Elm327Device();
    public final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    public final BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(SERIAL,
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                    | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE);

    private volatile int payload = 20;
    private volatile boolean subscribed;

    public BleElm327() {
        serial.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(serial);
    }

    /** The callback the radio calls on a connection to this adapter; host is the app's own. */
    public BluetoothGattCallback wrap(final BluetoothGattCallback host) {
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                host.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                payload = Math.max(20, mtu - 3);
                host.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                host.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                if (CCCD.equals(d.getUuid()) && d.getCharacteristic() == serial) {
                    subscribed = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                host.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                host.onCharacteristicWrite(g, c, status);
                if (c == serial) answer(g, host, c.getValue());
            }
        };
    }

    /** Hands the written bytes to the ELM327 and notifies what it answers, piece by piece. */
    private void answer(BluetoothGatt g, BluetoothGattCallback host, byte[] written) {
        try {
            elm.write(written, 0, written.length);
            byte[] piece = new byte[payload];
            while (!elm.pendingOutput().isEmpty()) {
                int n = elm.read(piece, 1);
                if (subscribed && n > 0) host.onCharacteristicChanged(g, serial, Arrays.copyOf(piece, n));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
