/*
 * A dialog button handler that routes a click to one of two ObdController dialogs for the same
 * activity: mode 0 opens the log dialog, and any other mode opens the device picker. The index of
 * the clicked button is ignored.
 */
package app.car.ui;

import android.app.Activity;
import android.content.DialogInterface;

import app.lang.Checks;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final ObdController owner;
    public final Activity activity;

    public DialogActionListener(ObdController owner, Activity activity, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                ObdController obdController = this.owner;
                // Both references are checked for null when the button is clicked, not at
                // construction.
                Checks.checkParameter(obdController, "this$0");
                Activity activity = this.activity;
                Checks.checkParameter(activity, "$activity");
                obdController.showLogDialog(activity);
                return;
            default:
                ObdController pickerOwner = this.owner;
                Checks.checkParameter(pickerOwner, "this$0");
                Activity pickerActivity = this.activity;
                Checks.checkParameter(pickerActivity, "$activity");
                pickerOwner.showDevicePicker(pickerActivity);
                return;
        }
    }
}
