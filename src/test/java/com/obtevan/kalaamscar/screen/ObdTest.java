/*
 * Drives the car screen under Robolectric against an emulated ELM327 OBD adapter, on USB or over a
 * Bluetooth LE GATT connection, and checks that readings reach ObdLink.readings, the OBD grid, the
 * phone's /carobd route and the speed-limit beep. Each test plugs in or pairs an adapter, calls
 * the inherited start to bring up service and activity, then polls with Host.runUntil until the
 * link state or the views match. The helpers walk the view tree under activity.obdPanel() to read
 * tile texts and find analog dials, and they drive the quick menu's dialogs by tapping views by
 * their text. Adapter values change through fix(pid, bytes...) on the emulated device, and the
 * test then waits for the decoded double in readings.
 */
package com.obtevan.kalaamscar.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.os.Looper;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtevan.kalaamscar.Host;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import com.obtevan.myandroidauto.obd.BleLink;
import com.obtevan.myandroidauto.obd.ObdParam;
import com.obtevan.myandroidauto.obd.ObdParams;
import obd.ObdLink;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.elm327.BleElm327;
import standin.elm327.Elm327Device;

/** Live car data: the OBD link over USB and Bluetooth LE, the adapter picker, the OBD pane, /carobd, the beep. */
public class ObdTest extends LinkedScreen {
    /**
     * Private-mode (0) preferences named "obd"; the beep test writes its settings here before
     * start, and the dial-style test reads the chosen style back.
     */
    private static SharedPreferences obdPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("obd", 0);
    }

    /**
     * Looked up anew on each call, so polling lambdas always see whatever link the controller
     * holds at that moment.
     */
    private ObdLink link() {
        return service.getObdController().obdLink;
    }

    /** The texts shown in the OBD grid. */
    private List<String> gridTexts() {
        List<String> out = new ArrayList<>();
        collect(activity.obdPanel(), out);
        return out;
    }

    /**
     * Pre-order depth-first walk that appends each TextView's text, so tile labels and values come
     * out in layout order.
     */
    private static void collect(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /**
     * Accepts an optional minus sign, digits and an optional fractional part, such as "57", "-3"
     * or "12.5"; "57 km/h" and "1,726" fail, so only bare numeric tiles count as values.
     */
    private static boolean isNumber(String s) {
        return s.matches("-?\\d+(\\.\\d+)?");
    }

    @Test
    public void usbAdapterIsConnectedByTheTickAndDecoded() throws Exception {
        Host.plugUsbAdapter();
        start(false, false);
        // The link counts as up once a speed key appears in readings; its value is not checked
        // here.
        assertTrue("connected", Host.runUntil(20, () -> link().readings.containsKey("speed")));
        assertEquals("usb:0403:6001", ObdLink.target(service));
        // PID 0x0D (vehicle speed) is a single byte in km/h, so 57 decodes to 57.0.
        Elm327Device.latest().fix(0x0D, 57);
        // PID 0x0C (engine RPM) is (A*256+B)/4: (0x1A*256+0xF8)/4 = (6656+248)/4 = 1726.
        Elm327Device.latest().fix(0x0C, 0x1A, 0xF8);
        // Readings are stored as Double, so the expected values are boxed doubles compared with
        // equals; both values must update within the same poll window.
        assertTrue("decoded", Host.runUntil(10, () -> Double.valueOf(57).equals(link().readings.get("speed"))
                && Double.valueOf(1726).equals(link().readings.get("rpm"))));
    }

    @Test
    public void adapterPickedFillsTheTiles() throws Exception {
        // Puts the phone side into the obd layout so the OBD grid is on screen once started.
        Host.phone("POST", "/_standin/state", new JSONObject().put("layout", "obd").toString());
        start();
        // No adapter plugged in or paired: the picker says so.
        AlertDialog empty = openPicker();
        assertEquals(activity.getString(com.obtevan.kalaamscar.R.string.obd_pick_none),
                shadowOf(empty).getMessage().toString());
        empty.dismiss();
        Host.plugUsbAdapter();
        // Reopened after plugging in so the list is rebuilt; the USB entry's label is "USB: "
        // followed by the device name.
        AlertDialog picker = openPicker();
        assertEquals("USB: FTDI OBD cable", picker.getListView().getAdapter().getItem(0).toString());
        // Picking the entry saves it as the link target and shows the paired toast with the device
        // name.
        shadowOf(picker).clickOnItem(0);
        assertEquals(activity.getString(com.obtevan.kalaamscar.R.string.toast_paired, "FTDI OBD cable"), ShadowToast.getTextOfLatestToast());
        assertEquals("usb:0403:6001", ObdLink.target(service));
        // At least four purely numeric tile texts serve as the sign of four live values; labels
        // such as SPEED never match isNumber.
        assertTrue("tiles with values", Host.runUntil(20, () -> gridTexts().contains("SPEED")
                && gridTexts().stream().filter(ObdTest::isNumber).count() >= 4));
        // HUD mode mirrors the grid for a windscreen reflection.
        activity.openQuickMenu();
        // The menu label shows the current state, so tapping the "off" entry turns HUD on; a
        // horizontal scale of -1 is the mirroring.
        tapInDialog("HUD (mirrored): off");
        assertEquals(-1f, activity.obdPanel().getScaleX(), 0f);
    }

    /** The adapter picker, opened from the quick menu (it opens with the OBD log over it). */
    private AlertDialog openPicker() {
        // Both steps go through tapInDialog, which idles the main looper, so the picker is already
        // showing when the search below runs.
        activity.openQuickMenu();
        tapInDialog(activity.getString(com.obtevan.kalaamscar.R.string.obd_pick_title));
        String title = activity.getString(com.obtevan.kalaamscar.R.string.obd_pick_title);
        // Several dialogs can be showing at once, so this keeps the last shown AlertDialog whose
        // title matches; get() throws if none matched.
        return (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && title.contentEquals(shadowOf((AlertDialog) d).getTitle())).reduce((a, b) -> b).get();
    }

    @Test
    public void bleAdapterIsPairedAndDecoded() throws Exception {
        // An ELM327 with Bluetooth LE, paired in the system's Bluetooth settings; the stand-in is its GATT side.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        // Naming the bonded device OBDII gives the "Bluetooth: OBDII" picker label checked below.
        BluetoothDevice obd = bt.getRemoteDevice("00:1D:A5:68:98:8B");
        shadowOf(obd).setName("OBDII");
        shadowOf(bt).setBondedDevices(new HashSet<>(Collections.singletonList(obd)));
        BleElm327 adapter = new BleElm327();
        // The radio: the adapter is in range and takes the app's connection.
        shadowOf(obd).setGattConnectionInterceptor(gatt -> {
            // On each GATT connect, the callback is replaced by the adapter's wrapper around the
            // app's own callback, the adapter's service is exposed, notifications are allowed on
            // its serial characteristic, and the connection is reported.
            ShadowBluetoothGatt radio = shadowOf(gatt);
            radio.setGattCallback(adapter.wrap(radio.getGattCallback()));
            radio.addDiscoverableService(adapter.service);
            radio.allowCharacteristicNotification(adapter.serial);
            radio.notifyConnection(obd.getAddress());
        });
        start();
        AlertDialog picker = openPicker();
        assertEquals("Bluetooth: OBDII", picker.getListView().getAdapter().getItem(0).toString());
        shadowOf(picker).clickOnItem(0);
        // Bluetooth targets are "bt:" followed by the device's address.
        assertEquals("bt:00:1D:A5:68:98:8B", ObdLink.target(service));
        // A BleLink connection shows that the LE path was taken rather than USB.
        assertTrue("connected", Host.runUntil(20, () -> link().connection instanceof BleLink
                && link().readings.containsKey("speed")));
        adapter.elm.fix(0x0D, 88);
        // (0x2E*256+0xE0)/4 = (11776+224)/4 = 3000 RPM; speed 88 is taken as is.
        adapter.elm.fix(0x0C, 0x2E, 0xE0);
        assertTrue("decoded", Host.runUntil(10, () -> Double.valueOf(88).equals(link().readings.get("speed"))
                && Double.valueOf(3000).equals(link().readings.get("rpm"))));
    }

    /** Taps the view showing the given text in the latest dialog. */
    private static void tapInDialog(String text) {
        // Matching uses contentEquals on the full text, so a partial label or one that differs in
        // case does not match.
        View found = Host.find(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(),
                v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
        found.performClick();
        // Idling the main looper runs the work the click posted, such as opening the next dialog,
        // before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pidPickedInPickerIsShown() throws Exception {
        Host.plugUsbAdapter();
        Host.phone("POST", "/_standin/state", new JSONObject().put("layout", "obd").toString());
        start();
        assertTrue(Host.runUntil(20, () -> gridTexts().contains("SPEED")));
        // Tapping the grid opens a menu whose "Choose the readings" entry opens a multi-choice
        // list in ObdParams.ALL order, which indexOfName relies on.
        activity.obdPanel().performClick();
        tapInDialog("Choose the readings");
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Coolant and battery off, throttle and the speed dial on: still six tiles, one page.
        for (String name : new String[]{"Coolant", "Battery", "Throttle", "Speed Analog"}) {
            // clickOnItem toggles each entry, so the starting state matters: coolant and battery
            // are expected on, and throttle and the speed dial off.
            shadowOf(picker).clickOnItem(indexOfName(name));
        }
        // The choice takes effect only through the positive button; the idle lets the grid
        // rebuild.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("throttle shown", Host.runUntil(10, () -> gridTexts().contains("THROTTLE") && !gridTexts().contains("BATTERY")));
        // Exactly one AnalogDial in the panel: the Speed Analog entry renders as a dial rather
        // than a tile.
        assertEquals("speed dial shown", 1, dials(activity.obdPanel()));
        // Dial style, from the picker's neutral button.
        activity.obdPanel().performClick();
        tapInDialog("Choose the readings");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("needle", obdPrefs().getString("dialStyle", ""));
        assertTrue("needle dial", Host.runUntil(5, () -> "needle".equals(dial(activity.obdPanel()).getStyle())));
    }

    private static int dials(View v) {
        int n = v instanceof com.obtevan.myandroidauto.AnalogDial ? 1 : 0;
        // Counts v itself and everything beneath it; for a non-group view the loop condition fails
        // at once, so the count is just 0 or 1.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) n += dials(((ViewGroup) v).getChildAt(i));
        return n;
    }

    private static com.obtevan.myandroidauto.AnalogDial dial(View v) {
        // Returns the first AnalogDial in pre-order, or null when there is none.
        if (v instanceof com.obtevan.myandroidauto.AnalogDial) return (com.obtevan.myandroidauto.AnalogDial) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            com.obtevan.myandroidauto.AnalogDial d = dial(((ViewGroup) v).getChildAt(i));
            if (d != null) return d;
        }
        return null;
    }

    private static int indexOfName(String name) {
        List<ObdParam> all = ObdParams.INSTANCE.getALL();
        // Gives the position in ObdParams' full list, which is the picker's item order; returns -1
        // when no name matches exactly.
        for (int i = 0; i < all.size(); i++) if (all.get(i).getName().equals(name)) return i;
        return -1;
    }

    @Test
    public void logIsSavedToDownloads() throws Exception {
        Host.plugUsbAdapter();
        start();
        assertTrue(Host.runUntil(20, () -> link().readings.containsKey("speed")));
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The save is expected to write to the Downloads URI ending in /1, so the stream
        // registered there collects the file's bytes.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), saved);
        activity.openQuickMenu();
        tapInDialog(activity.getString(com.obtevan.kalaamscar.R.string.obd_log_title));
        // The log holds a connecting line that names the USB target, which both the copy check and
        // the save check look for.
        tapInDialog(activity.getString(android.R.string.copy));
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertTrue("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("connecting to usb:0403:6001"));
        activity.openQuickMenu();
        tapInDialog(activity.getString(com.obtevan.kalaamscar.R.string.obd_log_title));
        tapInDialog(activity.getString(com.obtevan.kalaamscar.R.string.obd_log_save));
        // The save inserts a Downloads row whose _display_name is this fixed file name.
        assertEquals("myCarConnect-obd-log.txt",
                resolver.getInsertStatements().get(0).getContentValues().getAsString("_display_name"));
        assertTrue(saved.toString(StandardCharsets.UTF_8.name()).contains("connecting to usb:0403:6001"));
    }

    @Test
    public void standaloneDashboardWithoutPhone() throws Exception {
        Host.plugUsbAdapter();
        // No phone saved; the internet check asks the reachability URL setting (here any web server that answers).
        RuntimeEnvironment.getApplication().getSharedPreferences("link", 0).edit().remove("chosen")
                .putString("reachUrl", "http://" + Host.PHONE + "/ping").commit();
        start(true, false);
        assertTrue("online check", Host.runUntil(20, () -> service.direct && service.internetReachable));
        // The dashboard's OBD card: two tiles a page.
        assertTrue("tiles with values", Host.runUntil(10, () -> gridTexts().contains("SPEED")
                && gridTexts().stream().filter(ObdTest::isNumber).count() >= 2));
        // Six tiles, two a page: the card slides on every 4 s until paused.
        int page = activity.obdSlideCount;
        // Pages advance every 4 s, so a 6-second wait must see the slide counter change.
        assertTrue("slides", Host.runUntil(6, () -> activity.obdSlideCount != page));
        ((View) activity.obdPauseButton.getValue()).performClick();
        assertTrue(activity.obdPaused);
        int paused = activity.obdSlideCount;
        // The condition is always false, so the full five seconds pass, longer than one 4 s slide
        // period.
        Host.runUntil(5, () -> false);
        assertEquals("paused", paused, activity.obdSlideCount);
    }

    @Test
    public void readingsArePostedToThePhoneWhileLinked() throws Exception {
        Host.plugUsbAdapter();
        start(false, true);
        assertTrue("posted", Host.runUntil(20, () -> {
            try {
                // Only the latest /carobd post is checked: its body is JSON text whose readings
                // object must hold speed. A parse error or a missing key counts as not yet, so
                // polling goes on.
                List<JSONObject> posts = Host.phoneRequests("/carobd");
                return !posts.isEmpty() && new JSONObject(posts.get(posts.size() - 1).getString("body"))
                        .getJSONObject("readings").has("speed");
            } catch (Exception e) {
                return false;
            }
        }));
    }

    /** Robolectric's AudioTrack, which also counts the 16-bit samples written (its own shadow takes bytes only). */
    @Implements(AudioTrack.class)
    public static class CountingAudioTrack extends ShadowAudioTrack {
        /**
         * Static and atomic, so writes from any AudioTrack instance or thread add to one count;
         * the beep test resets it first.
         */
        static final AtomicLong samples = new AtomicLong();

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // size is the number of shorts written; returning it reports the whole write as done.
            samples.addAndGet(size);
            return size;
        }
    }

    @Test
    @Config(shadows = CountingAudioTrack.class)
    public void speedBreachSoundsTheBeep() throws Exception {
        CountingAudioTrack.samples.set(0);
        // Beep enabled with a limit of 120, so 100 falls below it and 130 above.
        obdPrefs().edit().putBoolean("beep", true).putInt("maxSpeed", 120).commit();
        Host.phone("POST", "/_standin/state", new JSONObject().put("layout", "obd").toString());
        Host.plugUsbAdapter();
        start();
        assertTrue(Host.runUntil(20, () -> link().readings.containsKey("speed")));
        Elm327Device.latest().fix(0x0D, 100);
        // A fixed two-second wait with nothing written shows silence under the limit.
        Host.runUntil(2, () -> false);
        assertEquals("no beep under the limit", 0, CountingAudioTrack.samples.get());
        Elm327Device.latest().fix(0x0D, 130);
        View alarm = activity.findViewById(com.obtevan.kalaamscar.R.id.alarm_flash);
        // The flash view turning visible marks the breach before the sound is checked.
        assertTrue("breach highlighted", Host.runUntil(10, () -> alarm.getVisibility() == View.VISIBLE));
        assertTrue("beeped", Host.runUntil(5, () -> CountingAudioTrack.samples.get() > 0));
    }
}
