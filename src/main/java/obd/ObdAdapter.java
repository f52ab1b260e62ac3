/*
 * Identifies and talks to a USB serial adapter. The constructor takes vendor and product ids from
 * the device name. probeAdapter checks whether a port answers a reset with a prompt. readStatus
 * asks for a status line and keeps the raw reply in lastResponse. close releases the port held in
 * the port field; the two port-taking methods use whatever port they are given instead.
 */
package obd;

import android.content.Context;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.CharsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class ObdAdapter implements Closeable {
    public static final List SUPPORTED_BAUDS = ArraysKt.asList(
            new Integer[]{
                    38400,
                    9600,
                    115200
            }
    );
    public static final Set openConnections = Collections.synchronizedSet(new HashSet());
    public final Context context;
    public String lastResponse = "";
    public UsbSerialPort port;
    public final int productId;
    public final int vendorId;

    public ObdAdapter(Context context, String deviceName) {
        this.context = context;
        // The second and third tokens of the device name are read as hex; a missing token or one
        // that is not valid hex leaves the id at -1.
        String hexVid = (String) CollectionsKt.getOrNull(
                StringsKt.split(deviceName, new char[]{}, false, 0), 1
        );
        Integer vendor = null;
        if (hexVid != null) {
            Integer parsed = StringsKt.toIntOrNull(hexVid, 16);
            vendor = parsed;
        }
        this.vendorId = vendor != null ? vendor : -1;
        String hexPid = (String) CollectionsKt.getOrNull(
                StringsKt.split(deviceName, new char[]{}, false, 0), 2
        );
        Integer product = null;
        if (hexPid != null) {
            Integer parsed2 = StringsKt.toIntOrNull(hexPid, 16);
            product = parsed2;
        }
        this.productId = product != null ? product : -1;
    }

    public static final boolean probeAdapter(UsbSerialPort port) throws IOException {
        byte[] tmp = new byte[256];
        // Drain whatever is still pending on the port.
        for (int i = 0; i < 3; i++) {
            port.read(tmp, 50);
        }
        byte[] resetBytes = "".getBytes(Charsets.UTF_8);
        port.write(resetBytes, 1000);
        StringBuilder response = new StringBuilder();
        long deadline = System.currentTimeMillis() + 3000;
        // Replies are gathered with 200 ms reads for up to 3 seconds. The probe succeeds as soon
        // as the accumulated text holds a '>' prompt or contains the case-insensitive search text;
        // otherwise it returns false once time runs out.
        while (System.currentTimeMillis() < deadline) {
            int r = port.read(tmp, 200);
            if (r > 0) {
                response.append(new String(tmp, 0, r, Charsets.UTF_8));
            }
            if (!StringsKt.contains(response, '>', false)
                    && StringsKt.indexOf(
                    response,
                    "",
                    0,
                    true
            ) < 0) {
                continue;
            }
            return true;
        }
        return false;
    }

    public final String readStatus(UsbSerialPort port) {
        StringBuilder raw = new StringBuilder();

        try {
            // Cleared first, so if an exception is caught, lastResponse stays empty rather than
            // keeping an older reply.
            this.lastResponse = "";
            byte[] cmd = "#STATUS?\r".getBytes(Charsets.UTF_8);
            port.write(cmd, 1000);
            byte[] tmp = new byte[256];

            long end = System.currentTimeMillis() + 600L;
            String status = null;
            // The loop stops once a status line is found or about 600 ms have passed. A 100 ms
            // read started just before the deadline can overrun it slightly.
            while (status == null && System.currentTimeMillis() < end) {
                int r = port.read(tmp, 100);
                if (r > 0) {
                    raw.append(new String(tmp, 0, r, Charsets.UTF_8));
                }
                // Only complete lines count: cut after the last CR or LF.
                char[] lineEnds = {'\r', '\n'};
                int cut = StringsKt.getLastIndex(raw);
                search:
                for (; cut >= 0; cut--) {
                    char c = raw.charAt(cut);
                    for (char lineEnd : lineEnds) {
                        if (CharsKt.equals(lineEnd, c, false)) {
                            break search;
                        }
                    }
                }
                // If no CR or LF has arrived, cut ends at -1 and nothing is parsed yet. For raw
                // text "#STATUS:OK\r\n#STA", the LF sits at index 11, so only "#STATUS:OK\r\n" is
                // parsed and the partial "#STA" waits for more bytes.
                String complete = raw.substring(0, cut + 1);
                Iterable lines = StringsKt.split(complete, new char[]{}, false, 0);
                ArrayList trimmed = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(lines, 10));
                for (String line : (Iterable<String>) lines) {
                    trimmed.add(StringsKt.trim(line).toString());
                }
                // The newest status line wins.
                Object last = null;
                ListIterator it = trimmed.listIterator(trimmed.size());
                while (it.hasPrevious()) {
                    Object line = it.previous();
                    // The prefix match is case-sensitive, and the whole trimmed line, prefix
                    // included, is returned.
                    if (StringsKt.startsWith((String) line, "#STATUS:", false)) {
                        last = line;
                        break;
                    }
                }
                status = (String) last;
            }

            this.lastResponse = raw.toString();
            return status;
        } catch (Exception e) {
            // Any read or write failure gives null, the same result as a timeout.
            return null;
        }
    }

    public void close() {
        try {
            UsbSerialPort current = this.port;
            if (current != null) {
                current.close();
            }
        } catch (Exception e) {
        }
        // Clearing the field after closing makes a second close do nothing.
        this.port = null;
    }
}
