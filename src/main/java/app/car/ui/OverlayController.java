/*
 * A photo show drawn over a frame: root is the frame, placeholder the backdrop shown until the
 * first photo arrives, and loadNext fetches the next photo (AdvanceTask kind 6 runs it, posted for
 * the next slide or a retry). PhotoCarousel is the controller; it extends this class. UiTask hides
 * the placeholder and blackens the root once a photo is shown.
 */
package app.car.ui;

import android.view.View;
import android.widget.FrameLayout;

public abstract class OverlayController {
    public final FrameLayout root;
    public View placeholder;

    protected OverlayController(FrameLayout root) {
        this.root = root;
    }

    public abstract void loadNext();
}
