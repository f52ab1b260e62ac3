/*
 * Starts the card zoom, which PictureOutTimingAction finishes. When an image view is given, it
 * creates a picture of the card; otherwise the card itself is animated. Either one is first scaled
 * and moved onto the card's frame, then animated to scale 1 and translation 0 over 800 ms. The
 * picture-creation time, the start time and a holder that receives the animator after start all
 * travel into the end action.
 */
package app.car.ui;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.obtevan.kalaamscar.screen.CarActivity;

import app.util.IoUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

/**
 * Zooms a picture of the card from the card's frame to the full screen. Without a
 * picture the card itself plays the zoom.
 */
public final class CardZoomAction extends Lambda implements Function0 {
    public final RectF $bounds;
    public final View $card;
    public final ImageView $iv;
    public final long $loadMs;
    public final String $source;
    public final CarActivity activity;

    public CardZoomAction(ImageView imageView, CarActivity carActivity, View view, RectF rectF, String source, long loadMs) {
        super(0);
        this.$iv = imageView;
        this.activity = carActivity;
        this.$card = view;
        this.$bounds = rectF;
        this.$source = source;
        this.$loadMs = loadMs;
    }

    @Override
    public final Object invoke() {
        // Only createPicture is timed, so decodeMs stays near zero when imageView is null and no
        // picture is made.
        long decodeStart = SystemClock.uptimeMillis();
        View $card = this.$card;
        ImageView imageView = this.$iv;
        CarActivity carActivity = this.activity;
        ImageView picture = imageView != null ? carActivity.createPicture($card) : null;
        long decodeMs = SystemClock.uptimeMillis() - decodeStart;
        View target = $card;
        if (picture != null) {
            target = picture;
        } else {
            // When no picture exists, the old image view is removed and the card plays the zoom
            // itself.
            CarActivity.removePicture(imageView, carActivity);
        }
        // A top-left pivot makes scaling shrink toward the corner, so translation alone places it.
        // For example, a 270 by 480 frame at 100,200 over a 1080 by 1920 card gives scale 0.25 on
        // both axes and puts the corner at 100,200.
        target.setPivotX(0.0f);
        target.setPivotY(0.0f);
        RectF rectF = this.$bounds;
        target.setScaleX(rectF.width() / $card.getWidth());
        target.setScaleY(rectF.height() / $card.getHeight());
        target.setTranslationX(rectF.left);
        target.setTranslationY(rectF.top);
        long showStart = SystemClock.uptimeMillis();
        // Its element field is set only after start, which the end action relies on to read the frame
        // count.
        Ref.ObjectRef holder = new Ref.ObjectRef();
        FadeAnimator animator = IoUtils.animate(target);
        animator.setScaleX(1.0f);
        animator.setScaleY(1.0f);
        animator.setTranslationX(0.0f);
        animator.setTranslationY(0.0f);
        animator.setDuration(800L);
        animator.interpolator = new DecelerateInterpolator();
        animator.endAction = new PictureOutTimingAction(carActivity, picture, imageView, $card, this.$source, this.$loadMs, decodeMs, holder, showStart);
        animator.start();

        // The end action reads the frame count from this animation.
        holder.element = animator;

        return Unit.INSTANCE;
    }
}
