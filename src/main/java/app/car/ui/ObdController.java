/*
 * Connects the dashboard to an OBD link: it offers USB and paired Bluetooth adapters for the user
 * to pick, turns the link's latest readings into a JSON status snapshot, and shows the link's text
 * log. One ObdLink instance holds the shared live state, whose status, values map, mileage and
 * timestamps buildStatusJson reads, trusting readings only while they are recent. Display settings
 * are read from DeviceInfo on every call. The constructor also installs the static ObdLink listener,
 * so it must run before anything else.
 */
package app.car.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.worker.AdvanceTask;
import common.SimplePair;
import events.ObdListener;
import obd.ObdAdapter;
import com.obtevan.myandroidauto.obd.ObdParam;
import obd.PidTable;
import obd.ObdLink;
import player.render.DeviceInfo;
import app.match.StringUtils;
import app.match.TextUtil;
import util.CollectionUtils;
import util.IoUtils;
import util.ListUtils;
import util.MapUtils;

public final class ObdController extends ActivityHost {
    public final Context context;
    public final ObdLink obdLink;
    /** The link again, as the status applier reads its mileage (readings.mileage). */
    public final ObdLink readings;
    public final File logFile;
    public final SimpleDateFormat dateFormat;

    public ObdController(Context context) {
        this.context = context;
        this.obdLink = new ObdLink(context);
        this.readings = this.obdLink;
        this.prefs = this.obdLink;
        // ObdLink.listener is static, so constructing another controller redirects link events to
        // the newest one.
        ObdLink.listener = new ObdListener(this);
        // A missing file reads as an empty log in showLogDialog.
        this.logFile = new File(context.getFilesDir(), "obd-log.txt");
        this.dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
    }

    /**
     * Each list entry pairs a display label with an inner pair: a connection key (usb: or bt: plus
     * an id) and the plain device name.
     */
    public final void showDevicePicker(final Activity activity) {
        // Android 12+: listing paired Bluetooth devices needs the BLUETOOTH_CONNECT runtime grant.
        if (Build.VERSION.SDK_INT >= 31) {
            if (activity.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != 0) {
                // The request is asynchronous, so on the first call the check below still fails
                // and only USB entries appear until the picker is reopened.
                activity.requestPermissions(new String[]{"android.permission.BLUETOOTH_CONNECT"}, 71);
            }
        }
        final List bauds = ObdAdapter.SUPPORTED_BAUDS;
        final ArrayList devices = new ArrayList();
        // USB serial adapters first — they show up whether or not they're paired over Bluetooth.
        Iterator it = android.support.v4.media.session.b_2.listUsbSerialDevices(activity).iterator();
        while (it.hasNext()) {
            SimplePair pair = (SimplePair) it.next();
            String name = (String) pair.first;
            String uid = (String) pair.second;
            devices.add(new SimplePair(activity.getString(2131230831, name), new SimplePair("usb:" + uid, name)));
        }
        try {
            if (Build.VERSION.SDK_INT < 31 || activity.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") == 0) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // No Bluetooth hardware gives a null adapter, and getBondedDevices can return
                // null; both become an empty set.
                Set<BluetoothDevice> bonded = adapter != null ? adapter.getBondedDevices() : null;
                if (bonded == null) {
                    bonded = CollectionUtils.EMPTY_SET;
                }
                for (BluetoothDevice device : bonded) {
                    String name = device.getName();
                    if (name == null) {
                        name = device.getAddress();
                    }
                    String display = activity.getString(2131230826, name);
                    devices.add(new SimplePair(display, new SimplePair("bt:" + device.getAddress(), name)));
                }
            }
        } catch (Exception unused) {
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(2131230829);
        if (devices.isEmpty()) {
            builder.setMessage(2131230827);
        } else {
            ArrayList items = new ArrayList(ListUtils.copyOf(devices));
            Iterator deviceIt = devices.iterator();
            while (deviceIt.hasNext()) {
                items.add(((SimplePair) deviceIt.next()).first);
            }
            // The listener gets the same list, so a clicked position maps to the entry in build
            // order, USB first and then Bluetooth.
            builder.setItems((CharSequence[]) items.toArray(new String[0]), new DialogClickListener(devices, activity, this));
        }
        // Both action buttons use DialogActionListener and are told apart by the 0 or 1 argument;
        // cancel only dismisses.
        builder.setPositiveButton(2131230821, new DialogActionListener(this, activity, 0))
                .setNeutralButton(2131230825, new DialogActionListener(this, activity, 1))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /** Same as isObdConnected, under the name the status applier uses. */
    public final boolean isConnected() {
        return isObdConnected();
    }

    /** Same as buildStatusJson, under the name the status applier uses. */
    public final JSONObject toJson() throws JSONException {
        return buildStatusJson();
    }

    public final boolean isObdConnected() {
        // Any status not matching connected counts as disconnected.
        return StringUtils.areEqual(this.obdLink.status, "connected");
    }

    public final JSONObject buildStatusJson() throws JSONException {
        String status;
        List<String> ids = DeviceInfo.getTileIds(this.context);
        ObdLink prefs = this.obdLink;
        boolean fresh = false;
        // Readings count as live for under 6000 ms on the monotonic clock: data updated at 10,000
        // is live when read at 15,500 and stale when read at 16,000.
        if (prefs != null && SystemClock.elapsedRealtime() - prefs.lastUpdate < 6000L) {
            fresh = true;
        }
        // Stale data becomes an empty map, so tiles keep their name and unit but carry no value or
        // colour.
        Map live = fresh ? prefs.values : MapUtils.EMPTY_MAP;
        JSONArray tiles = new JSONArray();
        for (String id : ids) {

            ObdParam param = PidTable.findById(id);
            // Tile ids unknown to PidTable are skipped rather than failing the whole snapshot.
            if (param == null) {
                continue;
            } else {
                JSONObject tile = new JSONObject().put("id", param.getId()).put("name", param.getName()).put("unit", param.getUnit()).put("decimals", param.getDecimals());
                if (param == PidTable.speedAnalogPid) {
                    tile.put("limit", DeviceInfo.getMaxSpeed(this.context));
                }
                if (IoUtils.needsStyle(param.getId())) {
                    tile.put("style", DeviceInfo.getDialStyle(this.context));
                }
                Number reading = (Number) live.get(param.getId());
                if (reading != null) {
                    double value = reading.doubleValue();
                    tile.put("value", value);
                    // For ids in mileageIds, a nonzero colour for the rounded value adds colour
                    // and breached, which here means below the minimum mileage; a zero colour adds
                    // neither.
                    if (PidTable.mileageIds.contains(param.getId())) {
                        int colour = DeviceInfo.colourForValue(this.context, (int) Math.round(value));
                        if (colour != 0) {
                            tile.put("colour", colour);
                            tile.put("breached", (int) Math.round(value) < DeviceInfo.getMinMileage(this.context));
                        }
                    }
                    int limit = DeviceInfo.getMaxSpeed(this.context);
                    // Speed is compared after rounding: with a limit of 88, 88.4 is not over and
                    // 88.5 is. A limit of 0 or less skips the check. These puts overwrite any
                    // colour or breached set above.
                    if ((param == PidTable.speedPid || param == PidTable.speedAnalogPid) && limit > 0) {
                        boolean over = (int) Math.round(value) > limit;
                        tile.put("breached", over);
                        tile.put("colour", over ? DeviceInfo.getSpeedBadColour(this.context) : DeviceInfo.getSpeedOkColour(this.context));
                    }
                }
                tiles.put(tile);
            }
        }
        JSONObject json = new JSONObject().put("adapter", DeviceInfo.getAdapterName(this.context).length() > 0);
        String linkStatus = prefs != null ? prefs.status : null;
        if (linkStatus == null) {
            status = "";
        } else {
            status = linkStatus;
        }
        String label = this.context.getSharedPreferences("obd", 0).getString("label", "");
        JSONObject snapshot = json.put("status", status).put("label", label != null ? label : "").put("live", prefs != null && fresh).put("beep", DeviceInfo.isBeepEnabled(this.context)).put("tiles", tiles).put("settings", new JSONObject().put("dialStyle", DeviceInfo.getDialStyle(this.context)).put("maxSpeed", DeviceInfo.getMaxSpeed(this.context)).put("speedOk", DeviceInfo.getSpeedOkColour(this.context)).put("speedBad", DeviceInfo.getSpeedBadColour(this.context)).put("minMileage", DeviceInfo.getMinMileage(this.context)).put("colourOk", DeviceInfo.getColourOk(this.context)).put("colourBad", DeviceInfo.getColourBad(this.context)).put("steady", DeviceInfo.isSteady(this.context)).put("beep", DeviceInfo.isBeepEnabled(this.context)).put("litres", DeviceInfo.isLitres(this.context)));
        // The top-level speed is absent when data is stale and is coloured only under a positive
        // limit.
        Number speed = (Number) live.get(PidTable.speedPid.getId());
        if (speed != null) {
            int sv = (int) Math.round(speed.doubleValue());
            snapshot.put("speed", sv);
            int limit2 = DeviceInfo.getMaxSpeed(this.context);
            if (limit2 > 0) {
                snapshot.put("speedColour", sv > limit2 ? DeviceInfo.getSpeedBadColour(this.context) : DeviceInfo.getSpeedOkColour(this.context));
            }
        }
        Integer mileageKm = null;
        if (prefs != null) {
            Number mileage = prefs.mileage;
            if (mileage != null) {
                // Mileage has its own 5000 ms window on mileageTime and is checked even when the
                // values map is stale.
                Number recent = SystemClock.elapsedRealtime() - prefs.mileageTime < 5000 ? mileage : null;
                if (recent != null) {
                    Integer km = (int) Math.round(recent.doubleValue());
                    // Non-positive rounded mileage is dropped: 0.4 rounds to 0, so no mileage
                    // field is written.
                    if (!(km > 0)) {
                        km = null;
                    }
                    mileageKm = km;
                }
            }
        }
        if (mileageKm != null) {
            snapshot.put("mileage", mileageKm.intValue());
            int mileageColour = DeviceInfo.colourForValue(this.context, mileageKm);
            if (mileageColour != 0) {
                snapshot.put("mileageColour", mileageColour);
            }
        }
        return snapshot;
    }

    public final void showLogDialog(Activity activity) {
        String logText;
        // A read failure puts the exception text in place of the log, so the dialog still opens.
        synchronized (this) {
            try {
                logText = this.logFile.exists() ? IoUtils.readText(this.logFile) : "";
            } catch (Exception e) {
                logText = e.toString();
            }
        }
        // Share and copy receive this full report; only the on-screen text goes through truncate.
        final String report = "myCarConnect-Car 0.262, Android " + Build.VERSION.RELEASE + ", " + Build.MANUFACTURER + " " + Build.MODEL + "\n\n" + logText;
        float density = activity.getResources().getDisplayMetrics().density;
        TextView text = new TextView(activity);
        text.setTypeface(Typeface.MONOSPACE);
        text.setTextSize(12.0f);
        text.setTextIsSelectable(true);
        // Padding is given in dp and scaled by density: 16 at density 2.0 is 32 px.
        int pad = (int) (16 * density);
        text.setPadding(pad, (int) (8 * density), pad, 0);
        // An empty log shows a placeholder string; otherwise the report is passed through
        // TextUtil.truncate with a 30000 limit.
        text.setText(logText.length() == 0 ? activity.getString(2131230817) : TextUtil.truncate(report, 30000));
        final ScrollView scroll = new ScrollView(activity);
        scroll.addView(text);
        new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(2131230821).setView(scroll).setPositiveButton(2131230819, new DialogClickListener(this, activity, report, 3)).setNeutralButton(android.R.string.copy, new LogDialogListener(activity, report)).setNegativeButton(android.R.string.cancel, null).show();
        // Posted so it runs after show() has attached the dialog and laid out the scroll view.
        scroll.post(new AdvanceTask(2, scroll));
    }
}
