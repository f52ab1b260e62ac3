package I0;

/**
 * kotlin.Pair under another name. The USB device list of
 * android.support.v4.media.session.b_2.listUsbSerialDevices holds these, and its readers cast them
 * to I0.b_2 or common.SimplePair, so it extends both.
 */
public class Pair extends common.SimplePair {
    public Pair(Object first, Object second) {
        super(first, second);
    }
}
