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

    public DialogActionListener(ObdController obdController, Activity activity, int i) {
        this.mode = i;
        this.owner = obdController;
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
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
                ObdController obdController2 = this.owner;
                Checks.checkParameter(obdController2, "this$0");
                Activity activity2 = this.activity;
                Checks.checkParameter(activity2, "$activity");
                obdController2.showDevicePicker(activity2);
                return;
        }
    }
}
