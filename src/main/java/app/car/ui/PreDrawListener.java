/*
 * Runs a KeypadCallback once a view has gone through pre-draw twice, then unregisters itself. The
 * counter is a shared IntRef, so anything else holding the same ref advances the same count.
 */
package app.car.ui;

import android.view.View;
import android.view.ViewTreeObserver;

import kotlin.jvm.internal.Ref;

public final class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final Ref.IntRef frameCount;
    public final View view;
    public final KeypadCallback callback;

    public PreDrawListener(Ref.IntRef frameCount, View view, KeypadCallback keypadCallback) {
        this.frameCount = frameCount;
        this.view = view;
        this.callback = keypadCallback;
    }

    @Override
    public final boolean onPreDraw() {
        int frames = this.frameCount.element + 1;
        this.frameCount.element = frames;
        View view = this.view;
        // Wait for a second drawn frame before running the callback.
        if (frames < 2) {
            // Forces another frame so a second onPreDraw arrives even when nothing else changes.
            view.invalidate();
            return true;
        }
        // Removing from a dead observer throws IllegalStateException, so removal is skipped then;
        // the callback still runs.
        if (view.getViewTreeObserver().isAlive()) {
            view.getViewTreeObserver().removeOnPreDrawListener(this);
        }
        this.callback.invoke();
        return true;
    }
}
