/*
 * Click listener with two behaviours fixed by the constructor. Kind 0 removes a page from its
 * parent and recycles that page's thumbnail bitmaps. Kind 1 runs a send callback and then calls
 * CarActivity.updateCardButton on the button with a confirm callback. The three fields are stored
 * loosely typed and cast back in onClick.
 */
package app.car.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.obtevan.kalaamscar.screen.CarActivity;

import java.io.Serializable;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ViewClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final View targetView;
    public final Serializable extra;

    public ViewClickListener(Function0 callback, ImageButton button, Function0 confirm) {
        this.kind = 1;
        this.target = (Lambda) callback;
        this.targetView = button;
        this.extra = (Lambda) confirm;
    }

    public ViewClickListener(ViewGroup root, FrameLayout page, Bitmap[] thumbs) {
        this.kind = 0;
        this.target = root;
        this.targetView = page;
        this.extra = thumbs;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                ViewGroup root = (ViewGroup) this.target;
                Intrinsics.checkNotNullParameter(root, "$root");
                FrameLayout page = (FrameLayout) this.targetView;
                Intrinsics.checkNotNullParameter(page, "$page");
                Bitmap[] thumbs = (Bitmap[]) this.extra;
                Intrinsics.checkNotNullParameter(thumbs, "$thumbs");
                // The page is detached before its bitmaps are recycled, so it is no longer
                // displaying them when they become unusable. Null entries in thumbs are skipped.
                root.removeView(page);
                for (Bitmap bitmap : thumbs) {
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }
                return;
            }
            default: {
                Lambda send = (Lambda) this.target;
                ImageButton button = (ImageButton) this.targetView;
                Lambda confirm = (Lambda) this.extra;
                ((Function0) send).invoke();
                CarActivity.updateCardButton(button, (Function0) confirm);
                return;
            }
        }
    }
}
