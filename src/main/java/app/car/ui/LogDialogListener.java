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
    public LogDialogListener(ObdController obdController, Activity activity, CarPaneAction carPaneAction) {
        this.mode = 0;
        this.activity = activity;
        this.payload = carPaneAction;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        Serializable serializable = this.payload;
        Activity activity = this.activity;
        switch (mode) {
            case 0:
                Checks.checkParameter(activity, "$activity");
                CarPaneAction carPaneAction = (CarPaneAction) serializable;
                List list = Presets.items;
                // A linear search for the first preset whose id equals
                // DeviceInfo.currentId(activity), which is read again on each step. It leaves i2
                // at that position, or -1 when nothing matches; for example, a match on the third
                // preset gives 2.
                Iterator it = list.iterator();
                int i2 = 0;
                while (true) {
                    if (!it.hasNext()) {
                        i2 = -1;
                        break;
                    }
                    Object id = ((SettingChoice) it.next()).id;
                    DeviceInfo deviceInfo = ObdLink.deviceInfo;
                    if (Checks.isEqual(id, DeviceInfo.currentId(activity))) {
                        break;
                    } else {
                        i2++;
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert);
                builder.setTitle(2131230815);
                // The labels are collected in Presets order, so list positions line up with the
                // index found above and with the list passed to DialogClickListener.
                ArrayList arrayListH0 = new ArrayList(ListUtils.sizeOf(list));
                Iterator it2 = list.iterator();
                while (it2.hasNext()) {
                    arrayListH0.add((String) ((SettingChoice) it2.next()).label);
                }
                // A checked index of -1 shows the list with no item selected. The cancel button
                // has no listener and only closes the dialog.
                builder.setSingleChoiceItems((CharSequence[]) arrayListH0.toArray(new String[0]), i2, new DialogClickListener(activity, list, carPaneAction, 1)).setNegativeButton(android.R.string.cancel, null).show();
                return;
            default:
                Checks.checkParameter(activity, "$activity");
                String str = (String) serializable;
                Checks.checkParameter(str, "$report");
                // The clip holds whatever TextUtil.takeLast returns for the report and 200000.
                activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("myCarConnect OBD log", TextUtil.takeLast(str, 200000)));
                // A toast duration of 0 is Toast.LENGTH_SHORT.
                Toast.makeText(activity, 2131230816, 0).show();
                return;
        }
    }

    /**
     * This constructor selects mode 1, the clipboard path, with the report as the payload.
     */
    public LogDialogListener(Activity activity, String str) {
        this.mode = 1;
        this.activity = activity;
        this.payload = str;
    }
}
