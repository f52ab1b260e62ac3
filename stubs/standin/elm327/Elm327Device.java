/*
 * Stand-in for an ELM327 OBD-II adapter on a car (hardware; nothing a registry serves): the
 * adapter behind the ports of the usb-serial stand-in (com.hoho.android.usbserial.driver).
 *
 * Bytes written to it are commands ending in CR; it answers each like an ELM327 v1.5 does: echo
 * (ATE1, the default after ATZ), the answer lines, a blank line and the '>' prompt. Line ends are CR.
 * Spaces between bytes go until ATS0. Case and spaces in commands do not matter.
 *
 * Answered (the commands the app sends): ATZ (banner "ELM327 v1.5"), ATE0, ATL0, ATS0, ATH0, ATSP0
 * (all OK), ATDPN, ATRV (battery voltage) and mode 01 requests for one PID: 00 01 04 05 06 07 0B 0C
 * 0D 0E 0F 10 11 1F 20 21 2F 31 33 40 42 46 5C 5E 60 80 A0 A6. The first OBD request after ATZ /
 * ATSP0 prints "SEARCHING..." first (the protocol is then ISO 15765-4 CAN 11/500, "A6"). Anything
 * else: "?"; "NO DATA" for an unsupported PID.
 *
 * Values come from a drive cycle computed from the time since the adapter was made: speed swings
 * between standstill and about 110 km/h over 4 minutes, rpm follows speed in five gears (idle
 * 780), coolant warms from 20 to 90 degC, fuel level and odometer follow the distance driven.
 * A test can pin any PID's data bytes with fix(pid, bytes...).
 */
package standin.elm327;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Elm327Device {
    private static final String BANNER = "ELM327 v1.5";

    /** PIDs of mode 01 this adapter's car answers (the 0x20-steps are added as needed). */
    private static final int[] SUPPORTED = {
            0x01, 0x04, 0x05, 0x06, 0x07, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x1F,
            0x21, 0x2F, 0x31, 0x33, 0x42, 0x46, 0x5C, 0x5E, 0xA6,
    };

    private static volatile Elm327Device latest;

    private final long startMs = System.currentTimeMillis();
    private final Map<Integer, int[]> fixed = new HashMap<>();

    private final StringBuilder input = new StringBuilder();
    private final StringBuilder output = new StringBuilder();

    private boolean echo;
    private boolean spaces;
    private boolean searched;

    private double distanceKm;
    private double distanceAtS;

    /** An adapter whose car starts its drive now (wall clock). */
    public Elm327Device() {
        reset();
        latest = this;
    }

    /** The adapter made last (for a test that did not make it itself). */
    public static Elm327Device latest() {
        return latest;
    }

    // ---- the wire ----

    /** Bytes from the host. Each CR ends a command, which is answered at once. */
    public synchronized void write(byte[] data, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            char c = (char) (data[i] & 0xFF);
            if (c == '\r') {
                String command = input.toString();
                input.setLength(0);
                output.append(respond(command));
                notifyAll();
            } else if (c >= ' ' && c != ' ') {
                input.append(c);
            }
        }
    }

    /**
     * Bytes for the host: waits up to timeoutMs (0: no limit) for some, then gives what fits.
     * Returns 0 when none came in time.
     */
    public synchronized int read(byte[] dest, int timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (output.length() == 0) {
            if (timeoutMs == 0) {
                wait();
            } else {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return 0;
                }
                wait(left);
            }
        }
        int n = Math.min(dest.length, output.length());
        for (int i = 0; i < n; i++) {
            dest[i] = (byte) output.charAt(i);
        }
        output.delete(0, n);
        return n;
    }

    /** From now on mode 01 PID pid answers these data bytes (none: NO DATA). */
    public synchronized void fix(int pid, int... data) {
        fixed.put(pid, data.clone());
    }

    // ---- commands ----

    /** The full answer to one command (without its CR), as the wire carries it. */
    private String respond(String rawCommand) {
        String command = rawCommand.replace(" ", "").toUpperCase(Locale.ROOT);
        StringBuilder reply = new StringBuilder();
        if (echo) {
            reply.append(rawCommand).append('\r');
        }
        List<String> lines = new ArrayList<>();
        if (command.startsWith("AT")) {
            atCommand(command.substring(2), lines);
        } else {
            obdCommand(command, lines);
        }
        for (String line : lines) {
            reply.append(line).append('\r');
        }
        reply.append('\r').append('>');
        return reply.toString();
    }

    private void reset() {
        echo = true;
        spaces = true;
        searched = false;
    }

    private void atCommand(String at, List<String> lines) {
        if (at.equals("Z")) {
            reset();
            lines.add("");
            lines.add(BANNER);
            return;
        }
        if (at.equals("RV")) {
            lines.add(String.format(Locale.ROOT, "%.1fV", batteryVolts(seconds())));
            return;
        }
        if (at.equals("DPN")) {
            lines.add(searched ? "A6" : "A0");
            return;
        }
        if (at.matches("[ELSH]0|SP0")) {
            if (at.equals("E0")) {
                echo = false;
            } else if (at.equals("S0")) {
                spaces = false;
            } else if (at.equals("SP0")) {
                searched = false;
            }
            lines.add("OK");
            return;
        }
        lines.add("?");
    }

    /** Mode 01 with one PID ("01xx"); nothing else is asked. */
    private void obdCommand(String command, List<String> lines) {
        if (!command.matches("01[0-9A-F]{2}")) {
            lines.add("?");
            return;
        }
        if (!searched) {
            searched = true;
            lines.add("SEARCHING...");
        }
        int pid = Integer.parseInt(command.substring(2), 16);
        int[] data = pidData(pid, seconds());
        if (data == null) {
            lines.add("NO DATA");
            return;
        }
        StringBuilder line = new StringBuilder();
        String gap = spaces ? " " : "";
        line.append("41").append(gap).append(String.format("%02X", pid)).append(gap);
        for (int b : data) {
            line.append(String.format("%02X", b & 0xFF)).append(gap);
        }
        lines.add(line.toString());
    }

    // ---- the car ----

    private double seconds() {
        double t = (System.currentTimeMillis() - startMs) / 1000.0;
        if (t > distanceAtS) {
            // Distance is summed in steps of at most one second.
            for (double s = distanceAtS; s < t; s += 1.0) {
                double step = Math.min(1.0, t - s);
                distanceKm += speedKmh(s) * step / 3600.0;
            }
            distanceAtS = t;
        }
        return Math.max(0, t);
    }

    private static double speedKmh(double t) {
        return Math.max(0, Math.min(110, 40 + 70 * Math.sin(2 * Math.PI * t / 240.0)));
    }

    private static double rpm(double t) {
        double v = speedKmh(t);
        if (v < 1) {
            return 780 + 15 * Math.sin(t);
        }
        int gear = Math.min(5, 1 + (int) (v / 22));
        double[] ratio = {0, 118, 68, 46, 35, 28};
        return Math.max(900, v * ratio[gear]);
    }

    private static double loadPercent(double t) {
        double rising = Math.cos(2 * Math.PI * t / 240.0);
        return speedKmh(t) < 1 ? 18 : Math.max(10, Math.min(95, 35 + 30 * rising + speedKmh(t) / 6));
    }

    private static double coolant(double t) {
        return 20 + 70 * (1 - Math.exp(-t / 300.0));
    }

    private static double batteryVolts(double t) {
        return 14.1 + 0.05 * Math.sin(t / 3);
    }

    private double maf(double t) {
        return rpm(t) * loadPercent(t) / 3000.0;
    }

    private int[] pidData(int pid, double t) {
        if (fixed.containsKey(pid)) {
            int[] data = fixed.get(pid);
            return data.length == 0 ? null : data;
        }
        if (pid % 0x20 == 0) {
            return bitmap(pid);
        }
        if (!supports(pid)) {
            return null;
        }
        switch (pid) {
            case 0x01:
                return new int[]{0x00, 0x07, 0xE5, 0x00};
            case 0x04:
                return bytes1(loadPercent(t) * 255 / 100);
            case 0x05:
                return bytes1(coolant(t) + 40);
            case 0x06:
                return bytes1(128 + 3 * Math.sin(t / 5));
            case 0x07:
                return bytes1(131);
            case 0x0B:
                return bytes1(30 + loadPercent(t) * 0.7);
            case 0x0C:
                return bytes2(rpm(t) * 4);
            case 0x0D:
                return bytes1(speedKmh(t));
            case 0x0E:
                return bytes1((10 + speedKmh(t) / 10 + 64) * 2);
            case 0x0F:
                return bytes1(25 + 40 + 5 * (1 - Math.exp(-t / 600.0)));
            case 0x10:
                return bytes2(maf(t) * 100);
            case 0x11:
                return bytes1((12 + loadPercent(t) * 0.6) * 255 / 100);
            case 0x1F:
                return bytes2(t);
            case 0x21:
                return bytes2(0);
            case 0x2F:
                return bytes1(Math.max(5, 62 - distanceKm * 0.08) * 255 / 100);
            case 0x31:
                return bytes2(1234 + distanceKm);
            case 0x33:
                return bytes1(101);
            case 0x42:
                return bytes2(batteryVolts(t) * 1000);
            case 0x46:
                return bytes1(18 + 40);
            case 0x5C:
                return bytes1(coolant(t) + 5 + 40);
            case 0x5E:
                return bytes2(maf(t) * 3600 / (14.7 * 745) * 20);
            case 0xA6: {
                long tenths = Math.round((123456.7 + distanceKm) * 10);
                return new int[]{(int) (tenths >>> 24) & 0xFF, (int) (tenths >>> 16) & 0xFF,
                        (int) (tenths >>> 8) & 0xFF, (int) tenths & 0xFF};
            }
            default:
                return null;
        }
    }

    private boolean supports(int pid) {
        if (fixed.containsKey(pid)) {
            return fixed.get(pid).length > 0;
        }
        for (int s : SUPPORTED) {
            if (s == pid) {
                return true;
            }
        }
        return false;
    }

    /** PIDs base+1 .. base+0x20 that are answered; the last bit says more follow. */
    private int[] bitmap(int base) {
        boolean any = base == 0;
        long bits = 0;
        for (int i = 1; i <= 0x20; i++) {
            int pid = base + i;
            boolean on = i == 0x20 ? higherSupported(pid) : supports(pid);
            if (on) {
                bits |= 1L << (32 - i);
                any = true;
            }
        }
        if (!any && !supportsRangeStart(base)) {
            return null;
        }
        return new int[]{(int) (bits >>> 24) & 0xFF, (int) (bits >>> 16) & 0xFF, (int) (bits >>> 8) & 0xFF, (int) bits & 0xFF};
    }

    private boolean supportsRangeStart(int base) {
        return base == 0 || higherSupported(base);
    }

    private boolean higherSupported(int from) {
        for (int s : SUPPORTED) {
            if (s > from && s % 0x20 != 0) {
                return true;
            }
        }
        for (Map.Entry<Integer, int[]> e : fixed.entrySet()) {
            if (e.getKey() > from && e.getValue().length > 0) {
                return true;
            }
        }
        return false;
    }

    private static int[] bytes1(double value) {
        return new int[]{(int) Math.max(0, Math.min(255, Math.round(value)))};
    }

    private static int[] bytes2(double value) {
        int v = (int) Math.max(0, Math.min(65535, Math.round(value)));
        return new int[]{v >> 8, v & 0xFF};
    }

    /** Everything the host has not read yet (for a test). */
    public synchronized String pendingOutput() {
        return output.toString();
    }

    @Override
    public String toString() {
        return "Elm327Device(" + BANNER + ")";
    }
}
