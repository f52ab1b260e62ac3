/*
 * Reacts to the web-share switch by asking the screen service to turn sharing on or off, then
 * passing the URL it returns to the activity's share-UI update and refreshing the activity's
 * controls.
 */
package app.car.ui;

import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtevan.kalaamscar.screen.CarActivity;
import com.obtevan.kalaamscar.screen.ScreenService;

import kotlin.jvm.internal.Intrinsics;

/** Web-share switch listener: turn serving on/off, then refresh the share UI. */
public final class WebShareSwitchListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * Captured once at construction; the note and QR views are what updateShareUi repaints, and
     * scale is forwarded to it unchanged.
     */
    public final ScreenService service;
    public final CarActivity activity;
    public final TextView note;
    public final ImageView qrView;
    public final float scale;

    public WebShareSwitchListener(ScreenService service, CarActivity activity, TextView note, ImageView qrView, float scale) {
        this.service = service;
        this.activity = activity;
        this.note = note;
        this.qrView = qrView;
        this.scale = scale;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        ScreenService service = this.service;
        // Each captured reference is null-checked before use, so a null one throws here before the
        // service is touched.
        Intrinsics.checkNotNullParameter(service, "$svc");
        CarActivity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        TextView note = this.note;
        Intrinsics.checkNotNullParameter(note, "$note");
        ImageView qr = this.qrView;
        Intrinsics.checkNotNullParameter(qr, "$qr");
        Intrinsics.checkNotNullParameter(button, "<anonymous parameter 0>");
        // The URL returned here is the value handed to updateShareUi for the note and QR views.
        String url = service.setWebShare(checked);
        CarActivity.updateShareUi(service, note, activity, qr, this.scale, url);
        // Called last, after the service has been switched and the share UI updated.
        activity.refreshControls();
    }
}
