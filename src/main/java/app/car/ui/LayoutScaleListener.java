/*
 * Watches a view's layout and, when its width changes, derives a scale for the LinearLayout from
 * the int[] entries in weights. The new scale is posted as a LayoutUpdater.
 */
package app.car.ui;

import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public final class LayoutScaleListener implements View.OnLayoutChangeListener {
    public final ArrayList weights;
    public final LinearLayout container;

    public LayoutScaleListener(ArrayList weights, LinearLayout container) {
        this.weights = weights;
        this.container = container;
    }

    @Override // android.view.View.OnLayoutChangeListener
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        LinearLayout container = this.container;
        ArrayList weights = this.weights;
        int width = right - left;
        // Old and new widths are compared, so height-only changes and repeated passes at the same
        // width do nothing.
        if (width == oldRight - oldLeft) {
            return;
        }
        int totalWidth = 0;
        for (int[] entry : (ArrayList<int[]>) weights) {
            // Each entry adds its elements 0, 2 and 3 to the total that the new width is compared
            // against.
            totalWidth += entry[0] + entry[2] + entry[3];
        }
        // Width 800 against a total of 1000 gives 0.8; width 1200 would give 1.2, which is capped
        // at 1, so entries only ever shrink.
        float scale = (float) width / totalWidth;
        if (scale > 1.0f) {
            scale = 1.0f;
        }
        // Posting makes the update run after the current layout pass rather than inside this
        // callback.
        view.post(new LayoutUpdater(container, weights, scale));
    }
}
