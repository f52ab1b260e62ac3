/*
 * The ViewAnimator that app.util.IoUtils.animate hands out: the card, OBD panel and picture
 * transitions name it by this type and read its generation.
 */
package app.car.ui;

import android.view.View;

public final class FadeAnimator extends ViewAnimator {
    public FadeAnimator(View view) {
        super(view);
    }
}
