/*
 * Animation end action for card pictures. Kind 2 starts a 150 ms fade to transparent and chains a
 * kind-1 instance as the fade's end action. Kinds 0 and 1 remove the picture from the activity at
 * once.
 */
package app.car.ui;

import android.widget.ImageView;

import com.obtevan.kalaamscar.screen.CarActivity;

import app.util.IoUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Removes a picture (kinds 0 and 1), or fades it out and then removes it (kind 2).
 */
public final class CardFadeAction extends Lambda implements Function0 {
    /**
     * Kinds 0 and 1 behave the same. The two-argument constructor always sets kind 2, and the
     * fade's end action uses kind 1, so the view is removed once its alpha reaches 0.
     */
    public final int kind;
    public final ImageView view;
    public final CarActivity activity;

    public CardFadeAction(ImageView imageView, CarActivity carActivity) {
        super(0);
        this.kind = 2;
        this.view = imageView;
        this.activity = carActivity;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                CarActivity activity = this.activity;
                CarActivity.removePicture(this.view, activity);
                return Unit.INSTANCE;
            case 1:
                CarActivity carActivity = this.activity;
                CarActivity.removePicture(this.view, carActivity);
                return Unit.INSTANCE;
            // Here the view stays attached while it fades; only the chained kind-1 action removes
            // it.
            default:
                ImageView view = this.view;
                FadeAnimator animator = IoUtils.animate(view);
                animator.setAlpha(0.0f);
                animator.setDuration(150L);
                animator.endAction = new CardFadeAction(this.activity, view, 1);
                animator.start();
                return Unit.INSTANCE;
        }
    }

    public CardFadeAction(CarActivity carActivity, ImageView imageView, int kind) {
        super(0);
        this.kind = kind;
        this.activity = carActivity;
        this.view = imageView;
    }
}
