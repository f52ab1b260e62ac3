package app.car.ui;

import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtevan.kalaamscar.screen.CarActivity;
import com.obtevan.kalaamscar.screen.ScreenService;

import kotlin.jvm.internal.Intrinsics;

/** Web-share switch listener: turn serving on/off, then refresh the share UI. */
public final class CarSwitchListener implements CompoundButton.OnCheckedChangeListener {

    public final ScreenService service;
    public final CarActivity activity;
    public final TextView note;
    public final ImageView qrView;
    public final float scale;

    public CarSwitchListener(ScreenService service, CarActivity activity, TextView note, ImageView qrView, float scale) {
        this.service = service;
        this.activity = activity;
        this.note = note;
        this.qrView = qrView;
        this.scale = scale;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        ScreenService this_run = this.service;
        Intrinsics.checkNotNullParameter(this_run, "$svc");
        CarActivity this$0 = this.activity;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        TextView note = this.note;
        Intrinsics.checkNotNullParameter(note, "$note");
        ImageView qr = this.qrView;
        Intrinsics.checkNotNullParameter(qr, "$qr");
        Intrinsics.checkNotNullParameter(compoundButton, "<anonymous parameter 0>");
        String url = this_run.setWebShare(z);
        CarActivity.updateShareUi(this_run, note, this$0, qr, this.scale, url);
        this$0.refreshControls();
    }
}
