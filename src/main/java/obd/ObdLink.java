/*
 * The OBD link: keeps one ELM327 adapter connected and reads the car's live values from it.
 * start() runs the connect/reconnect loop (DispatchTask kind 26) on a thread of its own: openLink
 * opens the chosen adapter (usb:VVVV:PPPP through ObdUsb, bt:MAC through BleLink), runSession
 * resets the adapter, reads the car's supported PIDs and then polls the monitored values round
 * after round until the link drops or stop() is called; the loop then waits 2 s, 4 s, ... (at
 * most 30 s, 4 s for USB) and tries again.
 * Each round publishes readings (tile id to value, for the ids the user monitors), rpm, the fuel
 * mileage in km/l (from fuel rate, air flow or intake pressure, smoothed over about 5 s when the
 * steady setting is on) and, every 30 s, the adapter health; each with the elapsedRealtime of its
 * update. Log lines go to the OBD log file through the installed listeners.
 * The static members are the link's settings, kept in the "obd" preferences (the Kotlin side reads
 * them as ObdLink.maxSpeed(context) and so on; the Java screens reach the same values through
 * player.render.DeviceInfo and store.DeviceStore).
 * Several live values have two names for the screens that read them: readings/values,
 * readingsAt/lastUpdate, mileageAt/mileageTime, running/started; both are always set together.
 */
package obd;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.obtevan.myandroidauto.obd.BleLink;
import com.obtevan.myandroidauto.obd.ObdParam;
import com.obtevan.myandroidauto.obd.ObdParams;
import com.obtevan.myandroidauto.obd.ObdUsb;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.worker.DispatchTask;
import events.ObdListener;
import lambdas.CaseHandler;
import player.render.DeviceInfo;
import shared.Relay;
import store.DeviceStore;
import tuple.ValuePair;

public final class ObdLink {
    // ---- shared objects ----

    /** The settings accessors as an object (the link's companion). */
    public static final DeviceInfo Companion = new DeviceInfo();
    public static final DeviceInfo deviceInfo = Companion;
    public static final DeviceStore store = new DeviceStore();
    /** Main-thread poster of the link. */
    public static final CaseHandler HANDLER = new CaseHandler(26);
    /** Told "Connected" / "Not connected: reason" by the connect loop; null when nobody listens. */
    public static volatile Relay statusRelay;
    /** Log writer of the Java OBD screen (ObdController). */
    public static volatile ObdListener listener;
    /** Log writer of the Kotlin OBD screen (CarObd, as ObdExtras). */
    public static volatile ObdListener extras;

    // ---- settings ----

    public static final String PREFS = "obd";
    public static final int DEFAULT_OK_COLOUR = 0xFF00E5A0;
    public static final int DEFAULT_BAD_COLOUR = 0xFFFF5252;
    public static final int MAX_TILES = 8;
    /** A time long past, so nothing counts as fresh before its first update. */
    public static final long NEVER = -1_000_000_000L;

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, 0);
    }

    /** The chosen adapter: usb:VVVV:PPPP or bt:MAC; "" when none is chosen. */
    public static String target(Context c) {
        String t = prefs(c).getString("target", "");
        return t != null ? t : "";
    }

    /** Chooses the adapter; label is its name, shown while connecting. */
    public static void setTarget(Context c, String target, String label) {
        prefs(c).edit().putString("target", target).putString("label", label != null ? label : "").apply();
    }

    /** The tile ids to show and read, in order; the default set until the user picks. */
    public static List<String> monitorIds(Context c) {
        String saved = prefs(c).getString("monitor", null);
        if (saved == null) {
            return ObdParams.INSTANCE.getDEFAULT_MONITOR();
        }
        List<String> ids = new ArrayList<>();
        for (String id : saved.split(",", -1)) {
            if (ObdParams.INSTANCE.byId(id) != null && !ids.contains(id) && ids.size() < MAX_TILES) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The tile ids chosen in the pairing list; the same as monitorIds. */
    public static List<String> pairedIds(Context c) {
        return monitorIds(c);
    }

    public static void setMonitorIds(Context c, List<String> ids) {
        StringBuilder joined = new StringBuilder();
        for (String id : ids) {
            if (id == null || id.indexOf(',') >= 0) {
                continue;
            }
            if (joined.length() > 0) {
                joined.append(',');
            }
            joined.append(id);
        }
        prefs(c).edit().putString("monitor", joined.toString()).apply();
    }

    /** Style of the analogue dials: an id of AnalogDial.STYLES. */
    public static String dialStyle(Context c) {
        String s = prefs(c).getString("dialStyle", "ring");
        return s != null ? s : "ring";
    }

    /** Speed limit in km/h; 0 turns speed colouring off. */
    public static int maxSpeed(Context c) {
        return prefs(c).getInt("maxSpeed", 0);
    }

    public static int speedOkColour(Context c) {
        return prefs(c).getInt("speedOk", DEFAULT_OK_COLOUR);
    }

    public static int speedBadColour(Context c) {
        return prefs(c).getInt("speedBad", DEFAULT_BAD_COLOUR);
    }

    /** Lowest acceptable mileage in km/l; 0 turns mileage colouring off. */
    public static int minMileage(Context c) {
        return prefs(c).getInt("minMileage", 0);
    }

    public static int mileageOkColour(Context c) {
        return prefs(c).getInt("colourOk", DEFAULT_OK_COLOUR);
    }

    public static int mileageBadColour(Context c) {
        return prefs(c).getInt("colourBad", DEFAULT_BAD_COLOUR);
    }

    /** The colour for a rounded mileage, or 0 when no minimum is set or there is no mileage. */
    public static int mileageColour(Context c, int mileage) {
        int min = minMileage(c);
        if (min <= 0 || mileage <= 0) {
            return 0;
        }
        return mileage < min ? mileageBadColour(c) : mileageOkColour(c);
    }

    /** Mileage smoothed over about 5 s instead of the instant value. */
    public static boolean steadyMileage(Context c) {
        return prefs(c).getBoolean("steady", true);
    }

    /** Beep when the speed limit or the mileage minimum is breached. */
    public static boolean beep(Context c) {
        return prefs(c).getBoolean("beep", false);
    }

    /** Engine size in litres, for the fuel estimate from intake pressure. */
    public static float engineLitres(Context c) {
        return prefs(c).getFloat("litres", 1.5f);
    }

    // ---- the link ----

    public final Context context;
    /** True from start() to stop(); the connect loop ends once it is false. */
    public volatile boolean running;
    public volatile boolean started;
    public volatile Thread thread;
    /** The adapter target of the running loop. */
    public volatile String address = "";
    /** Polling rounds of the current connection. */
    public volatile int rounds;
    /** The open adapter connection, closed by stop() and before each retry. */
    public volatile Closeable connection;
    /** The ELM327 session of the current connection. */
    public volatile Elm327Session link;
    /** "connecting…", "connected", "not connected (reason), retrying", "stopped", ... */
    public volatile String status = "";

    public volatile Map<String, Double> readings = Collections.emptyMap();
    public volatile Map<String, Double> values = readings;
    public volatile long readingsAt = NEVER;
    public volatile long lastUpdate = NEVER;
    /** Fuel mileage in km/l, null until known. */
    public volatile Double mileage;
    public volatile long mileageAt = NEVER;
    public volatile long mileageTime = NEVER;
    public volatile Double rpm;
    public volatile long rpmAt = NEVER;
    /** Adapter and car facts (protocol, supported PIDs, battery, reply time, rounds). */
    public volatile Map<String, Object> health = Collections.emptyMap();
    public volatile long healthAt = NEVER;

    public ObdLink(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Starts the connect loop for the chosen adapter, unless it already runs or none is chosen. */
    public synchronized void start() {
        if (running) {
            return;
        }
        String target = target(context);
        if (target.isEmpty()) {
            setStatus("no adapter chosen");
            return;
        }
        running = true;
        started = true;
        Thread t = new Thread(new DispatchTask(this, target, 26), "ObdLink");
        t.setDaemon(true);
        thread = t;
        t.start();
    }

    /** Ends the loop: closes the connection and waits up to 1.5 s for the thread to finish. */
    public void stop() {
        Thread t;
        synchronized (this) {
            if (!running && thread == null) {
                return;
            }
            running = false;
            started = false;
            t = thread;
            thread = null;
        }
        if (t != null) {
            t.interrupt();
        }
        closeConnection();
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(1500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        link = null;
        setStatus("stopped");
    }

    private void closeConnection() {
        Closeable c = connection;
        connection = null;
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }

    public void setStatus(String text) {
        status = text != null ? text : "";
    }

    /** A line of the link's own story: to logcat and the OBD log file. */
    public void log(String line) {
        Log.i("ObdLink", line);
        writeLog(line);
    }

    /** A line of adapter chatter (commands and replies): to the OBD log file only. */
    public void addLog(String line) {
        writeLog(line);
    }

    private static void writeLog(String line) {
        ObdListener a = listener;
        ObdListener b = extras;
        if (a != null) {
            a.append(line);
        }
        if (b != null && b != a && (a == null || !sameFile(a, b))) {
            b.append(line);
        }
    }

    private static boolean sameFile(ObdListener a, ObdListener b) {
        return a.logFile() != null && a.logFile().equals(b.logFile());
    }

    /** Throws InterruptedException on a thread that is no longer this link's loop. */
    private void checkOwner() throws InterruptedException {
        if (!running || Thread.currentThread() != thread) {
            throw new InterruptedException("OBD link stopped");
        }
    }

    /**
     * Opens the adapter named by address and returns its (InputStream, OutputStream); the
     * connection to close afterwards is kept in connection.
     */
    public ValuePair openLink(String address) throws IOException, InterruptedException {
        checkOwner();
        if (address.startsWith("usb:")) {
            ObdUsb usb = new ObdUsb(context, address);
            connection = usb;
            kotlin.Pair<InputStream, OutputStream> streams = usb.open();
            return new ValuePair(streams.getFirst(), streams.getSecond());
        }
        if (address.startsWith("bt:")) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                throw new IOException("no Bluetooth on this device");
            }
            BluetoothDevice device;
            try {
                device = adapter.getRemoteDevice(address.substring(3).toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                throw new IOException("bad Bluetooth address " + address);
            }
            BleLink ble;
            try {
                ble = new BleLink(context, device);
            } catch (SecurityException e) {
                throw new IOException("no Bluetooth permission");
            }
            connection = ble;
            checkOwner();
            String failure = ble.getFailure();
            if (failure != null) {
                throw new IOException(failure);
            }
            return new ValuePair(ble.getInput(), ble.getOutput());
        }
        throw new IOException("unknown adapter " + address);
    }

    /**
     * Sets the adapter up (reset, echo and headers off, automatic protocol), reads the supported
     * PIDs and polls the monitored values until the link drops, this link stops or the thread is
     * interrupted.
     */
    public void runSession(Elm327Session session) throws IOException, InterruptedException {
        checkOwner();
        link = session;
        session.sendCommand("ATZ", 5000L);
        for (String command : new String[]{"ATE0", "ATL0", "ATS0", "ATH0", "ATSP0"}) {
            session.sendCommand(command, 2000L);
        }
        setStatus("connecting… (asking the car)");
        if (!session.readSupportedPids()) {
            throw new IOException("the car does not answer (ignition off?)");
        }
        Set<Integer> supported = supportedOf(session);
        log("car answers on protocol " + session.protocol + ", " + supported.size() + " values supported");
        setStatus("connected");
        // Polling replies are not logged one by one; failures still are.
        session.verbose = false;

        ObdParams params = ObdParams.INSTANCE;
        Double battery = null;
        long batteryAt = NEVER;
        long healthDue = SystemClock.elapsedRealtime();
        double smooth = Double.NaN;
        long smoothAt = NEVER;
        while (running && Thread.currentThread() == thread) {
            long roundStart = SystemClock.elapsedRealtime();
            List<String> ids = monitorIds(context);

            // The PIDs to ask this round: the monitored tiles', rpm and speed, and what the fuel
            // estimate needs.
            LinkedHashSet<ObdParam> wanted = new LinkedHashSet<>();
            for (String id : ids) {
                ObdParam p = params.byId(id);
                if (p != null && p.getPid() != null) {
                    wanted.add(p);
                }
            }
            wanted.add(params.getRPM());
            wanted.add(params.getSPEED());
            for (String id : new String[]{"fuel_rate", "maf", "map", "iat"}) {
                ObdParam p = sensor(id);
                if (p != null && p.getPid() != null && supported.contains(p.getPid())) {
                    wanted.add(p);
                }
            }
            Map<Integer, Double> byPid = new HashMap<>();
            for (ObdParam p : wanted) {
                int pid = p.getPid();
                if (byPid.containsKey(pid) || (!supported.isEmpty() && !supported.contains(pid))) {
                    continue;
                }
                ArrayList data = session.queryPid(pid);
                if (data != null) {
                    Double v = p.getDecode().invoke(data);
                    if (v != null) {
                        byPid.put(pid, v);
                    }
                }
            }
            long now = SystemClock.elapsedRealtime();
            // The adapter's supply voltage: every round while it is a tile, else every 30 s.
            String batteryId = params.getBATTERY().getId();
            if (ids.contains(batteryId) || now - batteryAt > 30_000L) {
                Double volts = parseVolts(session.sendCommand(batteryId, 2000L));
                if (volts != null) {
                    battery = volts;
                    batteryAt = now;
                }
            }

            Double speed = byPid.get(params.getSPEED().getPid());
            Double engine = byPid.get(params.getRPM().getPid());
            Map<String, Double> values = new LinkedHashMap<>();
            for (String id : ids) {
                ObdParam p = params.byId(id);
                if (p == null || id.isEmpty()) {
                    continue;
                }
                Double v = null;
                if (p.getPid() != null) {
                    v = byPid.get(p.getPid());
                } else if (id.equals(batteryId)) {
                    v = battery;
                } else if (id.equals(params.getSPEED_DIAL().getId())) {
                    v = speed;
                } else if (id.equals(params.getRPM_DIAL().getId())) {
                    v = engine;
                }
                if (v != null) {
                    values.put(id, v);
                }
            }

            Double litresPerHour = fuelLitresPerHour(byPid, engineLitres(context));
            if (speed != null && litresPerHour != null) {
                double instant = speed < 1 ? 0.0 : Math.min(99.9, speed / Math.max(litresPerHour, 0.05));
                double dt = smoothAt == NEVER ? 5000.0 : now - smoothAt;
                smooth = Double.isNaN(smooth) ? instant : smooth + (instant - smooth) * Math.min(1.0, dt / 5000.0);
                smoothAt = now;
                mileage = steadyMileage(context) ? smooth : instant;
                mileageAt = now;
                mileageTime = now;
            }
            if (engine != null) {
                rpm = engine;
                rpmAt = now;
            }
            Map<String, Double> published = Collections.unmodifiableMap(values);
            readings = published;
            this.values = published;
            readingsAt = now;
            lastUpdate = now;
            rounds++;

            if (now >= healthDue) {
                Map<String, Object> facts = new LinkedHashMap<>();
                facts.put("adapter", address);
                facts.put("protocol", session.protocol);
                facts.put("supported", supported.size());
                facts.put("replyMs", Math.round(session.averageReplyMs));
                facts.put("rounds", rounds);
                if (battery != null) {
                    facts.put("battery", battery);
                }
                health = Collections.unmodifiableMap(facts);
                healthAt = now;
                healthDue = now + 30_000L;
            }
            // At most four rounds a second, so a fast adapter does not flood the car's bus.
            long spent = SystemClock.elapsedRealtime() - roundStart;
            if (spent < 250L) {
                Thread.sleep(250L - spent);
            }
        }
    }

    private static Set<Integer> supportedOf(Elm327Session session) {
        Set<Integer> out = new LinkedHashSet<>();
        Object s = session.supportedPids;
        if (s instanceof Iterable) {
            for (Object o : (Iterable) s) {
                if (o instanceof Number) {
                    out.add(((Number) o).intValue());
                }
            }
        }
        return out;
    }

    private static ObdParam sensor(String id) {
        for (ObdParam p : ObdParams.INSTANCE.getSENSORS()) {
            if (p.getId().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** "12.6V" and the like as volts; null when the reply holds no number. */
    static Double parseVolts(String reply) {
        if (reply == null) {
            return null;
        }
        StringBuilder digits = new StringBuilder();
        for (char c : reply.toCharArray()) {
            if ((c >= '0' && c <= '9') || c == '.') {
                digits.append(c);
            } else if (digits.length() > 0) {
                break;
            }
        }
        try {
            return digits.length() > 0 ? Double.valueOf(digits.toString()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Fuel flow in l/h: the car's fuel rate when it reports one, else from the air flow (petrol at
     * air/fuel 14.7, 745 g/l), else from intake pressure, rpm and intake temperature with the
     * engine size (85 % volumetric efficiency); null when none of these is known.
     */
    static Double fuelLitresPerHour(Map<Integer, Double> byPid, double engineLitres) {
        Double rate = byPid.get(0x5E);
        if (rate != null) {
            return rate;
        }
        Double maf = byPid.get(0x10);
        if (maf == null) {
            Double map = byPid.get(0x0B);
            Double engine = byPid.get(0x0C);
            Double iat = byPid.get(0x0F);
            if (map != null && engine != null && iat != null) {
                double kgPerIntake = map * 1000.0 * (engineLitres / 1000.0) / (287.05 * (iat + 273.15));
                maf = kgPerIntake * 1000.0 * engine / 120.0 * 0.85;
            }
        }
        if (maf == null) {
            return null;
        }
        return maf * 3600.0 / 14.7 / 745.0;
    }
}
