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
    public final void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        LinearLayout linearLayout = this.container;
        ArrayList arrayList = this.weights;
        int i10 = i3 - i;
        // Old and new widths are compared, so height-only changes and repeated passes at the same
        // width do nothing.
        if (i10 == i7 - i5) {
            return;
        }
        int totalWidth = 0;
        for (int[] iArr : (ArrayList<int[]>) arrayList) {
            // Each entry adds its elements 0, 2 and 3 to the total that the new width is compared
            // against.
            totalWidth += iArr[0] + iArr[2] + iArr[3];
        }
        // Width 800 against a total of 1000 gives 0.8; width 1200 would give 1.2, which is capped
        // at 1, so entries only ever shrink.
        float f = (float) i10 / totalWidth;
        if (f > 1.0f) {
            f = 1.0f;
        }
        // Posting makes the update run after the current layout pass rather than inside this
        // callback.
        view.post(new LayoutUpdater(linearLayout, arrayList, f));
    }
}
