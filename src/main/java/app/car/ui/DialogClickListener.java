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

    public final int action;
    public final Object context;
    public final Object items;
    public final Object target;

    public DialogClickListener(Object activity, Object styles, Object which, int i) {
        this.action = i;
        this.context = activity;
        this.items = styles;
        this.target = which;
    }

    public DialogClickListener(ArrayList items, Activity activity, ActivityHost host) {
        this.action = 4;
        this.items = items;
        this.context = activity;
        this.target = host;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String savedPath = null;
        Object obj = this.target;
        Object obj_1 = this.context;
        Object obj_2 = this.items;
        switch (this.action) {
            case 0:
                ArrayList ids = (ArrayList) obj_2;
                CarActivity this$0 = (CarActivity) obj;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                ((SharedPreferences) obj_1).edit().putString("mapObdIds", IterableOps.join(ids, ",", null, 62))
                        .putBoolean("mapObd", !ids.isEmpty()).apply();
                this$0.applyMapObd();
                return;
            case 1:
                android.app.Activity activity_1 = (android.app.Activity) obj_1;
                Intrinsics.checkNotNullParameter(activity_1, "$activity");
                List list_1 = (List) obj_2;
                Intrinsics.checkNotNullParameter(list_1, "$styles");
                Note note = (Note) obj;
                String style = (String) ((app.core.SettingChoice) list_1.get(which)).id;
                Intrinsics.checkNotNullParameter(style, "style");
                SharedPreferences.Editor editor = activity_1.getSharedPreferences("obd", 0).edit();
                editor.putString("dialStyle", style);
                editor.apply();
                dialog.dismiss();
                note.refresh();
                return;
            case 2:
                android.app.Activity activity_2 = (android.app.Activity) obj_1;
                Intrinsics.checkNotNullParameter(activity_2, "$activity");
                ArrayList list_2 = (ArrayList) obj_2;
                Note note_2 = (Note) obj;
                DeviceInfo.saveSelection(activity_2, list_2);
                note_2.refresh();
                return;
            case 3:
                ActivityHost provider = (ActivityHost) obj_1;
                Intrinsics.checkNotNullParameter(provider, "this$0");
                android.app.Activity output = (android.app.Activity) obj_2;
                Intrinsics.checkNotNullParameter(output, "$activity");
                String report = (String) obj;
                Intrinsics.checkNotNullParameter(report, "$report");
                int i2 = Build.VERSION.SDK_INT;
                if (i2 < 29 && output.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                    output.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 72);
                }
                try {
                    if (i2 < 29) {
                        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        downloadsDir.mkdirs();
                        File file = new File(downloadsDir, "myCarConnect-obd-log.txt");
                        IoUtils.writeText(file, report);
                        savedPath = file.getPath();
                    } else {
                        ContentValues values = new ContentValues();
                        values.put("_display_name", "myCarConnect-obd-log.txt");
                        values.put("mime_type", "text/plain");
                        values.put("relative_path", Environment.DIRECTORY_DOWNLOADS);
                        Uri insert = output.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                        if (insert == null) {
                            throw new IOException("no folder");
                        }
                        OutputStream stream = output.getContentResolver().openOutputStream(insert);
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
                        savedPath = "Download/myCarConnect-obd-log.txt";
                    }
                } catch (Exception e) {
                    // Fall back to the app's own external files folder.
                    try {
                        File externalFilesDir = output.getExternalFilesDir(null);
                        if (externalFilesDir != null) {
                            File report_saved = new File(externalFilesDir, "myCarConnect-obd-log.txt");
                            IoUtils.writeText(report_saved, report);
                            savedPath = report_saved.getPath();
                        }
                    } catch (Exception ignored) {
                    }
                }
                Toast.makeText(output, savedPath != null ? output.getString(R.string.md_report_saved, savedPath) : output.getString(R.string.md_report_failed), 1).show();
                return;
            default:
                Object[] localVarArgs = new Object[1];
                ArrayList list_3 = (ArrayList) obj_2;
                android.app.Activity activity_3 = (android.app.Activity) obj_1;
                Intrinsics.checkNotNullParameter(activity_3, "$activity");
                ActivityHost activityHost = (ActivityHost) obj;
                Intrinsics.checkNotNullParameter(activityHost, "this$0");
                Pair dev = pairOf(((app.util.PairBase) list_3.get(which)).second);
                String pin = (String) dev.getFirst();
                localVarArgs[0] = (String) dev.getSecond();
                DeviceInfo.savePairing(activity_3, pin, (String) dev.getSecond());
                ObdLink prefs = activityHost.prefs;
                prefs.stop();
                prefs.start();
                Toast.makeText(activity_3, activity_3.getString(R.string.toast_paired, localVarArgs), 0).show();
        }
    }

    /**
     * The picker's entries (ObdController.showDevicePicker) are the sources' own pairs
     * (common.CodecConfig, read as app.util.PairBase): (target key, device name) as a kotlin.Pair.
     */
    private static Pair pairOf(Object entry) {
        app.util.PairBase pair = (app.util.PairBase) entry;
        return new Pair(pair.first, pair.second);
    }
}
