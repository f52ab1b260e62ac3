/*
 * The chosen OBD adapter under the names the service's tick uses: the same "obd" preferences
 * (target and label) as the OBD link's setTarget/target; ObdLink.store is the one instance.
 */
package store;

import android.content.Context;

import obd.ObdLink;

public final class DeviceStore {
    public DeviceStore() {
    }

    /** The adapter target (usb:VVVV:PPPP or bt:MAC), "" when none is saved. */
    public static String savedAddress(Context c) {
        return ObdLink.target(c);
    }

    public static void saveDevice(Context c, String target, String label) {
        ObdLink.setTarget(c, target, label);
    }
}
