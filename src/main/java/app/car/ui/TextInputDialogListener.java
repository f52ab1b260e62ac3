/*
 * On click, opens an alert dialog with an eight-line text box. OK passes the text together with
 * the root view, page lists, current page, thumbnails and density to WordSplitListener, and Cancel
 * only closes. The listener holds no state of its own: it forwards the shared page collections it
 * was built with, so the dialog's handler works on the same objects as the screen.
 */
package app.car.ui;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.obtevan.kalaamscar.screen.CarActivity;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class TextInputDialogListener implements View.OnClickListener {
    public final CarActivity activity;
    public final float density;
    public final ViewGroup root;
    public final ArrayList pages;
    public final FrameLayout page;
    public final ArrayList pageViews;
    public final Bitmap[] thumbs;

    /**
     * The order differs from the field layout: pages comes before the FrameLayout, and page
     * before pageViews.
     */
    public TextInputDialogListener(CarActivity activity, float density, ViewGroup root, ArrayList pages, FrameLayout page, ArrayList pageViews, Bitmap[] thumbs) {
        this.activity = activity;
        this.density = density;
        this.root = root;
        this.pages = pages;
        this.page = page;
        this.pageViews = pageViews;
        this.thumbs = thumbs;
    }

    @Override
    public final void onClick(View view) {
        final CarActivity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        ViewGroup root = this.root;
        ArrayList pages = this.pages;
        FrameLayout page = this.page;
        ArrayList pageViews = this.pageViews;
        Bitmap[] thumbs = this.thumbs;
        final EditText input = new EditText(activity);
        input.setHint(activity.getString(2131230860));
        input.setGravity(Gravity.TOP);
        // Equal minimum and maximum line counts fix the box height, and longer text scrolls inside
        // it with the vertical scrollbar.
        input.setMinLines(8);
        input.setMaxLines(8);
        input.setVerticalScrollBarEnabled(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        FrameLayout container = new FrameLayout(activity);
        float density = this.density;
        // 20 dp padding, truncated: density 2.75 gives 55 px on each side.
        final int padding = (int) (20 * density);
        container.setPadding(padding, 0, padding, 0);
        container.addView(input);
        new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(2131230861)
                .setView(container)
                .setPositiveButton(android.R.string.ok, new WordSplitListener(input, root, pages, activity, page, pageViews, thumbs, density))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
