package com.obtevan.myandroidauto.obd;

import java.io.Closeable;
import java.util.Arrays;

import obd.QueueInputStream;

/** Simulated OBD adapter. */
public final class SimulatedAdapter implements Closeable {
    public final QueueInputStream input = new QueueInputStream();
    public final long start = System.currentTimeMillis();
    public boolean echo = true;
    public final StringBuilder line = new StringBuilder();
    public final ObdUsb.Output output = new ObdUsb.Output(this, 2);

    // One-byte response as two hex digits, clamped to 0..255.
    public static final String respond$b(double v) {
        // The cast truncates before clamping: 171.9 gives "AB", negative values give "00".
        return String.format("%02X", Arrays.copyOf(new Object[]{Integer.valueOf(MathKt.coerceIn((int) v, 0, 255))}, 1));
    }

    // Two-byte response as four hex digits, clamped to 0..65535.
    public static final String respond$w(double v) {
        // Same truncation; 70000 clamps to "FFFF".
        return String.format("%04X", Arrays.copyOf(new Object[]{Integer.valueOf(MathKt.coerceIn((int) v, 0, 65535))}, 1));
    }

    /**
     * Mode-01 PIDs the simulated car answers: the sensors of ObdParams.SENSORS. The bitmap replies
     * to 0100, 0120, ... are built from this set, with the "next block" bit set while a higher
     * block has any PID.
     */
    public static final int[] SUPPORTED = {
            0x04, 0x05, 0x06, 0x07, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x1F,
            0x21, 0x2F, 0x31, 0x33, 0x42, 0x46, 0x5C, 0x5E, 0xA6
    };

    /** Seconds of one simulated drive cycle: idle, pull away, cruise, slow down, stop. */
    public static final double CYCLE_S = 120.0;

    /**
     * Bytes the session writes to the adapter (through output): collected into a line until a
     * carriage return, which is answered like an ELM327 does: the echo (while echo is on), the
     * reply lines, a blank line and the '>' prompt.
     */
    public final synchronized void receive(byte[] data, int off, int len) {
        for (int i = off; i < off + len; i++) {
            char c = (char) (data[i] & 0xFF);
            if (c == '\r') {
                String command = line.toString().trim();
                line.setLength(0);
                StringBuilder reply = new StringBuilder();
                if (echo) {
                    reply.append(command).append('\r');
                }
                if (command.length() > 0) {
                    reply.append(answer(command.toUpperCase(java.util.Locale.ROOT).replace(" ", ""))).append("\r\r");
                }
                reply.append('>');
                input.enqueue(reply.toString().getBytes(java.nio.charset.StandardCharsets.US_ASCII));
            } else if (c != '\n' && c != 0) {
                line.append(c);
            }
        }
    }

    /** The reply to one command (spaces removed, upper case), without the prompt. */
    public final String answer(String command) {
        if (command.startsWith("AT")) {
            switch (command) {
                case "ATZ":
                case "ATWS":
                    echo = true;
                    return "ELM327 v1.5";
                case "ATI":
                    return "ELM327 v1.5";
                case "ATE0":
                    echo = false;
                    return "OK";
                case "ATE1":
                    echo = true;
                    return "OK";
                case "ATRV":
                    return String.format(java.util.Locale.US, "%.1fV", batteryVolts(seconds()));
                case "ATDPN":
                    return "A6";
                case "ATDP":
                    return "AUTO, ISO 15765-4 (CAN 11/500)";
                default:
                    return "OK";
            }
        }
        if (command.length() == 4 && command.startsWith("01")) {
            int pid;
            try {
                pid = Integer.parseInt(command.substring(2), 16);
            } catch (NumberFormatException e) {
                return "?";
            }
            String data = pid % 0x20 == 0 ? bitmap(pid) : value(pid, seconds());
            if (data == null) {
                return "NO DATA";
            }
            return "41 " + respond$b(pid) + " " + data;
        }
        return "?";
    }

    /** Seconds since the adapter was plugged in. */
    public final double seconds() {
        return (System.currentTimeMillis() - start) / 1000.0;
    }

    /** The supported-PID bitmap for PIDs block+1 .. block+32, or null above the last block. */
    public static String bitmap(int block) {
        long bits = 0;
        boolean any = false;
        boolean higher = false;
        for (int pid : SUPPORTED) {
            if (pid > block && pid <= block + 32) {
                bits |= 1L << (32 - (pid - block));
                any = true;
            } else if (pid > block + 32) {
                higher = true;
            }
        }
        if (!any && !higher && block > 0) {
            return null;
        }
        if (higher) {
            bits |= 1L;
        }
        return respond$b((bits >> 24) & 0xFF) + " " + respond$b((bits >> 16) & 0xFF) + " "
                + respond$b((bits >> 8) & 0xFF) + " " + respond$b(bits & 0xFF);
    }

    /** Vehicle speed in km/h at time t: 10 s idle, 25 s pulling away, cruising, slowing, stopping. */
    public static double speed(double t) {
        double c = t % CYCLE_S;
        if (c < 10) {
            return 0;
        }
        if (c < 35) {
            return 85 * Math.sin((c - 10) / 25 * Math.PI / 2);
        }
        if (c < 90) {
            return 85 + 8 * Math.sin((c - 35) / 9);
        }
        if (c < 115) {
            return 85 * Math.cos((c - 90) / 25 * Math.PI / 2);
        }
        return 0;
    }

    /** Throttle opening in percent: follows acceleration, light while cruising, closed when slowing. */
    public static double throttle(double t) {
        double accel = speed(t + 0.5) - speed(t - 0.5);
        if (speed(t) < 0.5 && accel <= 0) {
            return 0;
        }
        return MathKt.coerceIn(15 + accel * 12, 0.0, 100.0);
    }

    /** Engine speed in rpm: idle at a stop, through five gears while moving. */
    public static double rpm(double t) {
        double v = speed(t);
        if (v < 1) {
            return 780 + 25 * Math.sin(t * 3);
        }
        double[] topOfGear = {20, 40, 60, 80, 1000};
        double[] rpmPerKmh = {100, 62, 45, 36, 30};
        int gear = 0;
        while (v > topOfGear[gear]) {
            gear++;
        }
        return Math.max(900, v * rpmPerKmh[gear] + 10 * throttle(t));
    }

    /** Engine load in percent. */
    public static double load(double t) {
        return MathKt.coerceIn(18 + throttle(t) * 0.8 + speed(t) * 0.1, 0.0, 100.0);
    }

    /** Coolant warms from 20 °C towards 90 °C over the first minutes. */
    public static double coolant(double t) {
        return 90 - 70 * Math.exp(-t / 180);
    }

    /** Air mass flow in g/s from rpm and load (a 1.6 l engine). */
    public static double maf(double t) {
        return rpm(t) / 60 * 0.8 * 1.2 * load(t) / 100 * 1.1;
    }

    /** Fuel rate in l/h from the air flow (air/fuel 14.7, petrol 745 g/l). */
    public static double fuelRate(double t) {
        return maf(t) * 3600 / 14.7 / 745;
    }

    /** Distance in km since the start: the integral of speed over whole simulated cycles. */
    public static double distance(double t) {
        double cycles = Math.floor(t / CYCLE_S);
        return cycles * cycleKm(CYCLE_S) + cycleKm(t - cycles * CYCLE_S);
    }

    /** Kilometres covered in the first s seconds of a cycle, summed second by second. */
    private static double cycleKm(double s) {
        double km = 0;
        for (double u = 0; u < s; u += 1) {
            km += speed(u) / 3600;
        }
        return km;
    }

    /** Adapter supply voltage: 12.4 V with the engine off, 14.1 V while it runs. */
    public static double batteryVolts(double t) {
        return t < 2 ? 12.4 : 14.1 + 0.1 * Math.sin(t / 7);
    }

    /** The data bytes (hex, spaced) of one Mode-01 PID at time t, or null if it is not supported. */
    public static String value(int pid, double t) {
        switch (pid) {
            case 0x04: return respond$b(load(t) * 255 / 100);
            case 0x05: return respond$b(coolant(t) + 40);
            case 0x06: return respond$b(128 + 3 * Math.sin(t / 5));
            case 0x07: return respond$b(131);
            case 0x0B: return respond$b(30 + load(t) * 0.7);
            case 0x0C: return word(rpm(t) * 4);
            case 0x0D: return respond$b(speed(t));
            case 0x0E: return respond$b((10 + rpm(t) / 300 + 64) * 2);
            case 0x0F: return respond$b(32 + 40);
            case 0x10: return word(maf(t) * 100);
            case 0x11: return respond$b(throttle(t) * 255 / 100);
            case 0x1F: return word(t);
            case 0x21: return word(0);
            case 0x2F: return respond$b((72 - t / 3600 * 6) * 255 / 100);
            case 0x31: return word(1234 + distance(t));
            case 0x33: return respond$b(101);
            case 0x42: return word(batteryVolts(t) * 1000);
            case 0x46: return respond$b(24 + 40);
            case 0x5C: return respond$b(coolant(t) + 5 + 40);
            case 0x5E: return word(fuelRate(t) * 20);
            case 0xA6: {
                long tenths = (long) ((48_213.0 + distance(t)) * 10);
                return respond$b((tenths >> 24) & 0xFF) + " " + respond$b((tenths >> 16) & 0xFF) + " "
                        + respond$b((tenths >> 8) & 0xFF) + " " + respond$b(tenths & 0xFF);
            }
            default:
                return null;
        }
    }

    /** A two-byte value as "HH LL". */
    private static String word(double v) {
        String w = respond$w(v);
        return w.substring(0, 2) + " " + w.substring(2);
    }

    @Override
    public final void close() {
        // Closing only flags the input stream; nothing else is released here.
        input.closed = true;
    }
}
