/*
 * Runs when the card zoom ends. It removes the zoomed picture and the card-picture view. If no
 * picture was made, it re-centres the card's pivot. It then writes one log line with the timings
 * gathered during the zoom. CardZoomAction builds it with the load and decode durations, the zoom
 * start time and a holder object. CardZoomAction fills the holder's h field with the animator only
 * after starting it, and a() reads that field back to report the animator's generation count as
 * frames.
 */
package app.car.ui;

import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import com.obtevan.kalaamscar.screen.CarActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

/**
 * End action of the card zoom: removes both pictures and logs the measured timings.
 */
public final class PictureOutTimingAction extends Lambda implements Function0 {
    public final ImageView $cardPicture;
    public final long $cardPictureMs;
    public final View $holder;
    public final ImageView $iv;
    public final Ref.ObjectRef $loadingTask;
    public final long $decodeMs;
    public final long $showStart;
    public final String $source;
    public final CarActivity activity;

    public PictureOutTimingAction(CarActivity carActivity, ImageView cardPicture, ImageView iv, View holder, String source, long cardPictureMs, long decodeMs, Ref.ObjectRef loadingTask, long showStart) {
        super(0);
        this.activity = carActivity;
        this.$cardPicture = cardPicture;
        this.$iv = iv;
        this.$holder = holder;
        this.$source = source;
        this.$cardPictureMs = cardPictureMs;
        this.$decodeMs = decodeMs;
        this.$loadingTask = loadingTask;
        this.$showStart = showStart;
    }

    @Override
    public final Object invoke() {
        CarActivity carActivity = this.activity;
        ImageView imageView = this.$cardPicture;
        // Both removals run on every end of the zoom, including when no picture was created and
        // imageView is null.
        CarActivity.removePicture(imageView, carActivity);
        CarActivity.removePicture(this.$iv, carActivity);
        View view = this.$holder;
        // Without a picture the card itself was zoomed from pivot 0,0, so its pivot is moved back
        // to its centre, for example 540 by 960 for a 1080 by 1920 view.
        if (imageView == null) {
            view.setPivotX(view.getWidth() / 2.0f);
            view.setPivotY(view.getHeight() / 2.0f);
        }
        boolean animHit = imageView != null;
        String animHitObj = animHit ? "ok" : "none";
        Object fadeOut = this.$loadingTask.element;
        // The holder is filled just after the animator starts, so an unset holder stops the action
        // here and nothing is logged.
        if (fadeOut == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tw");
            throw null;
        }
        int generation = ((FadeAnimator) fadeOut).generation;
        // showStart is taken on the uptime clock just before the zoom animator is built, so this
        // span covers the whole animation up to its end action.
        long elapsed = SystemClock.uptimeMillis() - this.$showStart;
        int width = view.getWidth();
        int height = view.getHeight();
        carActivity.logEvent("out to " + this.$source + ": pictures " + animHitObj + " " + this.$cardPictureMs + "+" + this.$decodeMs + " ms, " + generation + " frames in " + elapsed + " ms, screen " + width + "x" + height);

        return Unit.INSTANCE;
    }
}
