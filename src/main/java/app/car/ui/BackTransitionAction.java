/*
 * Reverse of the card zoom. It looks up the named card's current frame, picks one of three endings
 * and logs which one was taken, with snapMs. Without a picture, the holder fades back to full
 * alpha over 600 ms. With a picture but no frame, the picture fades out over 600 ms and a kind-0
 * CardFadeAction removes it. Otherwise the picture shrinks into the frame over 800 ms, and a
 * kind-2 CardFadeAction then fades it out and removes it.
 */
package app.car.ui;

import android.graphics.RectF;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.obtevan.kalaamscar.screen.CarActivity;

import app.util.IoUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Zooms the picture from full screen back down into the card's frame, then fades it out.
 * Without a picture the holder fades back in; without the card's frame the picture
 * just fades out.
 */
public final class BackTransitionAction extends Lambda implements Function0 {
    public final CarActivity activity;
    public final String cardName;
    public final ImageView picture;
    public final View holder;
    public final long snapMs;

    public BackTransitionAction(CarActivity carActivity, String cardName, ImageView imageView, View view, long snapMs) {
        super(0);
        this.activity = carActivity;
        this.cardName = cardName;
        this.picture = imageView;
        this.holder = view;
        this.snapMs = snapMs;
    }

    @Override
    public final Object invoke() {
        CarActivity carActivity = this.activity;
        // A null result means the card's frame was not found; only the picture endings depend on
        // it.
        RectF bounds = carActivity.cardBounds(this.cardName);
        View holder = this.holder;
        ImageView picture = this.picture;
        long snapMs = this.snapMs;
        if (picture == null) {
            FadeAnimator animator = IoUtils.animate(holder);
            animator.setAlpha(1.0f);
            animator.setDuration(600L);
            // No end action is set here: the holder stays in place and only its alpha returns to
            // 1.
            animator.endAction = null;
            animator.start();
            carActivity.logEvent("back from " + this.cardName + ": no picture (" + snapMs + " ms), faded");
        } else {
            carActivity.logEvent("back from " + this.cardName + ": picture " + snapMs + " ms, card " + (bounds != null ? "found" : "missing"));
            if (bounds == null) {
                FadeAnimator fadeAnimator = IoUtils.animate(picture);
                fadeAnimator.setAlpha(0.0f);
                fadeAnimator.setDuration(600L);
                fadeAnimator.endAction = new CardFadeAction(carActivity, picture, 0);
                fadeAnimator.start();
            } else {
                // Top-left pivot, as in CardZoomAction, so the end scale is frame size over holder
                // size and the translation is the frame's left and top. For example, a 270 by 480
                // frame at 100,200 in a 1080 by 1920 holder gives scale 0.25.
                picture.setPivotX(0.0f);
                picture.setPivotY(0.0f);
                FadeAnimator zoomAnimator = IoUtils.animate(picture);
                zoomAnimator.setScaleX(bounds.width() / holder.getWidth());
                zoomAnimator.setScaleY(bounds.height() / holder.getHeight());
                zoomAnimator.setTranslationX(bounds.left);
                zoomAnimator.setTranslationY(bounds.top);
                zoomAnimator.setDuration(800L);
                zoomAnimator.interpolator = new AccelerateDecelerateInterpolator();
                // The two-argument constructor makes kind 2: a 150 ms fade, then removal.
                zoomAnimator.endAction = new CardFadeAction(picture, carActivity);
                zoomAnimator.start();
            }
        }

        return Unit.INSTANCE;
    }
}
