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

import kotlin.text.CharsKt;

public final class ObdAdapter implements Closeable {
    public static final List SUPPORTED_BAUDS = J0.h_2.a0(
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
        String hexVid = (String) J0.i_2.l0(
                1, Y0.f_2.p0(deviceName, new char[]{})
        );
        Integer nullable = null;
        if (hexVid != null) {
            Integer parsed = Y0.m_2.a0(hexVid, 16);
            nullable = parsed != null ? parsed : null;
        }
        this.vendorId = nullable != null ? (int) nullable : -1;
        String hexPid = (String) J0.i_2.l0(
                2, Y0.f_2.p0(deviceName, new char[]{})
        );
        Integer nullable2 = null;
        if (hexPid != null) {
            Integer parsed2 = Y0.m_2.a0(hexPid, 16);
            nullable2 = parsed2 != null ? parsed2 : null;
        }
        this.productId = nullable2 != null ? (int) nullable2 : -1;
    }

    public static final boolean probeAdapter(UsbSerialPort port) throws IOException {
        byte[] tmp = new byte[256];
        // Drain whatever is still pending on the port.
        for (int i = 0; i < 3; i++) {
            port.read(tmp, 50);
        }
        byte[] resetBytes = "".getBytes(Y0.a_2.b);
        port.write(resetBytes, 1000);
        StringBuilder response = new StringBuilder();
        long deadline = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < deadline) {
            int r = port.read(tmp, 200);
            if (r > 0) {
                response.append(new String(tmp, 0, r, Y0.a_2.b));
            }
            if (!Y0.f_2.f0(response, '>')
                    && Y0.f_2.j0(
                    response,
                    "",
                    0,
                    true,
                    2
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
            this.lastResponse = "";
            byte[] cmd = "#STATUS?\r".getBytes(Y0.a_2.b);
            port.write(cmd, 1000);
            byte[] tmp = new byte[256];

            long end = System.currentTimeMillis() + 600L;
            String status = null;
            while (status == null && System.currentTimeMillis() < end) {
                int r = port.read(tmp, 100);
                if (r > 0) {
                    raw.append(new String(tmp, 0, r, Y0.a_2.b));
                }
                // Only complete lines count: cut after the last CR or LF.
                char[] lineEnds = {'\r', '\n'};
                int cut = Y0.f_2.g0(raw);
                search:
                for (; cut >= 0; cut--) {
                    char c = raw.charAt(cut);
                    for (char lineEnd : lineEnds) {
                        if (CharsKt.equals(lineEnd, c, false)) {
                            break search;
                        }
                    }
                }
                String complete = raw.substring(0, cut + 1);
                Iterable lines = Y0.f_2.p0(complete, new char[]{});
                ArrayList trimmed = new ArrayList<>(J0.k_2.h0(lines));
                for (String line : (Iterable<String>) lines) {
                    trimmed.add(Y0.f_2.v0(line).toString());
                }
                // The newest status line wins.
                Object last = null;
                ListIterator it = trimmed.listIterator(trimmed.size());
                while (it.hasPrevious()) {
                    Object line = it.previous();
                    if (Y0.n_2.e0((String) line, "#STATUS:")) {
                        last = line;
                        break;
                    }
                }
                status = (String) last;
            }

            String finalText = raw.toString();
            this.lastResponse = finalText;
            return status;
        } catch (Exception e) {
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
        this.port = null;
    }
}
