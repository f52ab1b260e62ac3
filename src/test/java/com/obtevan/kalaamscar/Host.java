package com.obtevan.kalaamscar;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import app.worker.AdvanceTask;
import com.obtevan.kalaamscar.screen.ScreenService;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONObject;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import static org.robolectric.Shadows.shadowOf;

/** What the tests need of Robolectric as the app's host. */
public final class Host {
    private Host() {
    }

    /** An ELM327 on a USB cable plugged into the head unit (its port talks to the stand-in). */
    public static void plugUsbAdapter() {
        android.hardware.usb.UsbDevice device = new android.hardware.usb.UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "FTDI", "OBD cable",
                "1.0", new android.hardware.usb.UsbConfiguration[0], "A1", false, false, false, false, false)
                .build((android.hardware.usb.IUsbSerialReader) java.lang.reflect.Proxy.newProxyInstance(
                        android.hardware.usb.IUsbSerialReader.class.getClassLoader(),
                        new Class<?>[]{android.hardware.usb.IUsbSerialReader.class}, (proxy, method, args) -> null));
        android.content.Context app = RuntimeEnvironment.getApplication();
        shadowOf((android.hardware.usb.UsbManager) app.getSystemService(android.content.Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    /**
     * CarApp posts AdvanceTask kind 3, which keeps the main looper alive by running Looper.loop()
     * inside it. Robolectric drives the main looper from the test's own thread, where that nested
     * loop never returns, so it is taken off the main queue before a test lets the looper run.
     */
    public static void dropLooperKeeper() {
        MessageQueue queue = Looper.getMainLooper().getQueue();
        List<Message> keepers = new ArrayList<>();
        for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
            if (m.getCallback() instanceof AdvanceTask && ((AdvanceTask) m.getCallback()).kind == 3) keepers.add(m);
        }
        for (Message m : keepers) m.getTarget().removeCallbacks(m.getCallback());
    }

    /**
     * Robolectric does not create a service when an activity binds to it; Android does. This
     * creates ScreenService and hands its binder to every bind, as Android would, and returns it.
     */
    public static ScreenService bindableService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, ScreenService.class);
        ScreenService service = Robolectric.buildService(ScreenService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenService.class), service.onBind(intent));
        return service;
    }

    /** The stand-in phone's address as the app's setting takes it (stubs/phone/phone-host.sh). */
    public static final String PHONE = "10.231.0.2:8765";
    public static final String PIN = "1234";

    /**
     * Resets the stand-in phone, which the build brings up in its own network namespace before
     * the tests run (stubs/phone/phone-host.sh, pom.xml), and points the app's saved phone
     * address and PIN at it.
     */
    public static void linkPhone() throws Exception {
        phone("POST", "/_standin/reset", null);
        RuntimeEnvironment.getApplication().getSharedPreferences("link", 0).edit()
                .putString("chosen", PHONE).putString("pin", PIN).commit();
    }

    /** Calls the stand-in phone directly (its control paths are under /_standin/). */
    public static String phone(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + PHONE + path).openConnection();
        c.setConnectTimeout(3000);
        c.setReadTimeout(5000);
        c.setRequestMethod(method);
        c.setRequestProperty("X-Pin", PIN);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8.name());
        }
    }

    /** The requests the car made of the phone whose path starts with the given one. */
    public static List<JSONObject> phoneRequests(String path) throws Exception {
        JSONArray all = new JSONArray(phone("GET", "/_standin/requests", null));
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("path").startsWith(path)) out.add(all.getJSONObject(i));
        }
        return out;
    }

    /**
     * Lets the main looper run alongside the app's own threads for up to the given seconds of
     * real time, the looper's clock moving with it, until the condition holds; false if it never
     * does.
     */
    public static boolean runUntil(double seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }

    /** The first view in the tree under root (root included, depth first) that the test picks; null if none. */
    public static android.view.View find(android.view.View root, Predicate<android.view.View> which) {
        if (which.test(root)) return root;
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            android.view.View found = find(((android.view.ViewGroup) root).getChildAt(i), which);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Runs the app for the given seconds of real time the way a screen shows it: Robolectric
     * lays views out but draws nothing by itself, and views such as the splash move on in their
     * onDraw, so each 100 ms step draws the activity's window once, as the display would.
     */
    public static void show(android.app.Activity activity, double seconds) throws InterruptedException {
        android.view.View root = activity.getWindow().getDecorView();
        android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(Math.max(1, root.getWidth()),
                Math.max(1, root.getHeight()), android.graphics.Bitmap.Config.ARGB_8888);
        runUntil(seconds, () -> {
            root.draw(new android.graphics.Canvas(frame));
            return false;
        });
    }
}
