/*
 * A single dialog click handler whose behaviour is chosen by action. The fields context, items and
 * target hold action-specific objects that onClick casts back. Action 0 saves the OBD map ids and
 * action 1 saves the dial style at the clicked index. Action 2 saves a PID selection and action 3
 * writes a text report to Downloads. Any other value, including the 4 set by the second
 * constructor, pairs the clicked device and restarts the OBD link. The casts only succeed when the
 * constructor arguments sit where each case reads them.
 */
package app.car.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.obtevan.kalaamscar.R;
import com.obtevan.kalaamscar.screen.CarActivity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.util.IterableOps;
import app.util.IoUtils;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import obd.ObdLink;
import player.render.DeviceInfo;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    /**
     * Selects the branch in onClick; every value other than 0 to 3 reaches the device-pairing
     * branch.
     */
    public final int action;
    public final Object context;
    public final Object items;
    public final Object target;

    /**
     * The argument order is context, items, target, action. For action 3, context is the
     * ActivityHost, items is the Activity and target is the report string.
     */
    public DialogClickListener(Object context, Object items, Object target, int action) {
        this.action = action;
        this.context = context;
        this.items = items;
        this.target = target;
    }

    /**
     * Device-picker shortcut: it fixes action 4 and stores the device list as items, the activity
     * as context and the host as target, matching the default branch.
     */
    public DialogClickListener(ArrayList items, Activity activity, ActivityHost host) {
        this.action = 4;
        this.items = items;
        this.context = activity;
        this.target = host;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Stays null unless a report write in action 3 succeeds; the final toast picks its message
        // from it.
        String savedPath = null;
        Object target = this.target;
        Object context = this.context;
        Object items = this.items;
        switch (this.action) {
            case 0:
                // which is not used here. The ids list is saved as it stands at click time, joined
                // with commas, and mapObd is true only when the list is non-empty.
                ArrayList ids = (ArrayList) items;
                CarActivity carActivity = (CarActivity) target;
                Intrinsics.checkNotNullParameter(carActivity, "this$0");
                ((SharedPreferences) context).edit().putString("mapObdIds", IterableOps.join(ids, ",", null, 62))
                        .putBoolean("mapObd", !ids.isEmpty()).apply();
                // Runs after apply(), which updates the in-memory preferences at once, so the
                // activity sees the new values.
                carActivity.applyMapObd();
                return;
            case 1:
                android.app.Activity activity = (android.app.Activity) context;
                Intrinsics.checkNotNullParameter(activity, "$activity");
                List styles = (List) items;
                Intrinsics.checkNotNullParameter(styles, "$styles");
                Note note = (Note) target;
                // which must be an index into styles. The chosen SettingChoice id is stored as
                // dialStyle in the obd preferences.
                String style = (String) ((app.core.SettingChoice) styles.get(which)).id;
                Intrinsics.checkNotNullParameter(style, "style");
                SharedPreferences.Editor editor = activity.getSharedPreferences("obd", 0).edit();
                editor.putString("dialStyle", style);
                editor.apply();
                dialog.dismiss();
                // The note refreshes only after the new style has been applied.
                note.refresh();
                return;
            case 2:
                android.app.Activity pidActivity = (android.app.Activity) context;
                Intrinsics.checkNotNullParameter(pidActivity, "$activity");
                ArrayList pidIds = (ArrayList) items;
                Note pidNote = (Note) target;
                // which is ignored; the whole pidIds list is saved, then the note is refreshed.
                DeviceInfo.saveSelection(pidActivity, pidIds);
                pidNote.refresh();
                return;
            case 3:
                ActivityHost host = (ActivityHost) context;
                Intrinsics.checkNotNullParameter(host, "this$0");
                android.app.Activity logActivity = (android.app.Activity) items;
                Intrinsics.checkNotNullParameter(logActivity, "$activity");
                String report = (String) target;
                Intrinsics.checkNotNullParameter(report, "$report");
                int sdk = Build.VERSION.SDK_INT;
                // Below API 29 the public Downloads folder is written directly, which needs
                // WRITE_EXTERNAL_STORAGE. The permission request does not block, so the write
                // below is tried at once, and any exception goes to the fallback.
                if (sdk < 29 && logActivity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                    logActivity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 72);
                }
                try {
                    if (sdk < 29) {
                        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        downloadsDir.mkdirs();
                        File file = new File(downloadsDir, "myCarConnect-obd-log.txt");
                        IoUtils.writeText(file, report);
                        savedPath = file.getPath();
                    } else {
                        // From API 29 a MediaStore Downloads row is inserted with name, MIME type
                        // and relative path, and the text is written through its content URI.
                        ContentValues values = new ContentValues();
                        values.put("_display_name", "myCarConnect-obd-log.txt");
                        values.put("mime_type", "text/plain");
                        values.put("relative_path", Environment.DIRECTORY_DOWNLOADS);
                        Uri uri = logActivity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                        if (uri == null) {
                            // A null URI becomes an IOException so it takes the same fallback as
                            // other write failures.
                            throw new IOException("no folder");
                        }
                        OutputStream stream = logActivity.getContentResolver().openOutputStream(uri);
                        if (stream != null) {
                            try {
                                byte[] bytes = report.getBytes(Charsets.UTF_8);
                                Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                                stream.write(bytes);
                            } catch (Throwable e) {
                                // close the stream, keeping the write failure as the cause
                                android.support.v4.media.session.b_2.closeFinally(stream, e);
                                throw e;
                            }
                            stream.close();
                        }
                        // This is the display form of the MediaStore location, not a real file
                        // path.
                        savedPath = "Download/myCarConnect-obd-log.txt";
                    }
                } catch (Exception e) {
                    // Fall back to the app's own external files folder.
                    try {
                        // getExternalFilesDir returns null when that storage is unavailable. In
                        // that case savedPath stays null and the failure toast is shown.
                        File externalFilesDir = logActivity.getExternalFilesDir(null);
                        if (externalFilesDir != null) {
                            File fallback = new File(externalFilesDir, "myCarConnect-obd-log.txt");
                            IoUtils.writeText(fallback, report);
                            savedPath = fallback.getPath();
                        }
                    } catch (Exception ignored) {
                    }
                }
                // A long toast shows the saved path, or the failure text when no write succeeded.
                Toast.makeText(logActivity, savedPath != null ? logActivity.getString(R.string.md_report_saved, savedPath) : logActivity.getString(R.string.md_report_failed), Toast.LENGTH_LONG).show();
                return;
            default:
                Object[] formatArgs = new Object[1];
                ArrayList devices = (ArrayList) items;
                android.app.Activity pickerActivity = (android.app.Activity) context;
                Intrinsics.checkNotNullParameter(pickerActivity, "$activity");
                ActivityHost pickerHost = (ActivityHost) target;
                Intrinsics.checkNotNullParameter(pickerHost, "this$0");
                // The clicked entry's second element is itself a pair, unpacked to (first,
                // second). first goes to savePairing as its second argument; second is saved as
                // the third and also fills the toast's format argument.
                Pair dev = pairOf(((app.util.PairBase) devices.get(which)).second);
                String pin = (String) dev.getFirst();
                formatArgs[0] = (String) dev.getSecond();
                DeviceInfo.savePairing(pickerActivity, pin, (String) dev.getSecond());
                ObdLink prefs = pickerHost.prefs;
                // The link is restarted only after savePairing has stored the new values.
                prefs.stop();
                prefs.start();
                Toast.makeText(pickerActivity, pickerActivity.getString(R.string.toast_paired, formatArgs), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The picker's entries (ObdController.showDevicePicker) are the sources' own pairs
     * (common.SimplePair, read as app.util.PairBase): (target key, device name) as a kotlin.Pair.
     */
    private static Pair pairOf(Object entry) {
        // Throws ClassCastException if the entry is not a PairBase.
        app.util.PairBase pair = (app.util.PairBase) entry;
        return new Pair(pair.first, pair.second);
    }
}
