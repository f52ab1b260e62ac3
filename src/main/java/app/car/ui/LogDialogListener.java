/*
 * A dialog button handler with two modes, chosen by which constructor is used. Mode 0 opens a
 * single-choice list of Presets items, with the item whose id matches the current device id
 * pre-checked; each choice is passed to DialogClickListener along with the CarPaneAction. Mode 1
 * copies a text report to the clipboard and shows a short toast. The payload field holds either
 * the CarPaneAction or the report string.
 */
package app.car.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.widget.Toast;

import app.car.Presets;
import app.collect.ListUtils;
import app.core.SettingChoice;
import app.lang.Checks;
import app.match.TextUtil;
import obd.ObdLink;
import player.render.DeviceInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class LogDialogListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final Serializable payload;
    public final int mode;

    /**
     * The ObdController argument is not stored.
     */
    public LogDialogListener(ObdController obd, Activity activity, CarPaneAction onSaved) {
        this.mode = 0;
        this.activity = activity;
        this.payload = onSaved;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        Serializable payload = this.payload;
        Activity activity = this.activity;
        switch (mode) {
            case 0:
                Checks.checkParameter(activity, "$activity");
                CarPaneAction onSaved = (CarPaneAction) payload;
                List presets = Presets.items;
                // A linear search for the first preset whose id equals
                // DeviceInfo.currentId(activity), which is read again on each step. It leaves checkedIndex
                // at that position, or -1 when nothing matches; for example, a match on the third
                // preset gives 2.
                Iterator presetIt = presets.iterator();
                int checkedIndex = 0;
                while (true) {
                    if (!presetIt.hasNext()) {
                        checkedIndex = -1;
                        break;
                    }
                    Object id = ((SettingChoice) presetIt.next()).id;
                    DeviceInfo deviceInfo = ObdLink.deviceInfo;
                    if (Checks.isEqual(id, DeviceInfo.currentId(activity))) {
                        break;
                    } else {
                        checkedIndex++;
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert);
                builder.setTitle(2131230815);
                // The labels are collected in Presets order, so list positions line up with the
                // index found above and with the list passed to DialogClickListener.
                ArrayList labels = new ArrayList(ListUtils.sizeOf(presets));
                Iterator labelIt = presets.iterator();
                while (labelIt.hasNext()) {
                    labels.add((String) ((SettingChoice) labelIt.next()).label);
                }
                // A checked index of -1 shows the list with no item selected. The cancel button
                // has no listener and only closes the dialog.
                builder.setSingleChoiceItems((CharSequence[]) labels.toArray(new String[0]), checkedIndex, new DialogClickListener(activity, presets, onSaved, 1)).setNegativeButton(android.R.string.cancel, null).show();
                return;
            default:
                Checks.checkParameter(activity, "$activity");
                String report = (String) payload;
                Checks.checkParameter(report, "$report");
                // The clip holds whatever TextUtil.take returns for the report and 200000.
                activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("myCarConnect OBD log", TextUtil.takeLast(report, 200000)));
                Toast.makeText(activity, 2131230816, Toast.LENGTH_SHORT).show();
                return;
        }
    }

    /**
     * This constructor selects mode 1, the clipboard path, with the report as the payload.
     */
    public LogDialogListener(Activity activity, String report) {
        this.mode = 1;
        this.activity = activity;
        this.payload = report;
    }
}
