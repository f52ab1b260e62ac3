/*
 * On click, opens an alert dialog asking for a URL for one slot. OK hands the text and the shared
 * page state to NoteConfirmListener, and Cancel only closes the dialog. A neutral button wired to
 * DeleteSlotListener is added only when the slot's image file exists under the files directory.
 * The listener carries the same pages, page-view list and thumbnail array the screen uses, so the
 * dialog handlers update that shared state.
 */
package app.car.ui;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.obtevan.kalaamscar.screen.CarActivity;

import java.io.File;
import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class SlotDialogClickListener implements View.OnClickListener {
    public final int index;
    public final CarActivity activity;
    public final ArrayList pageViews;
    public final float density;
    public final FrameLayout page;
    public final ArrayList pages;
    public final Bitmap[] thumbs;
    public final ViewGroup slot;

    /**
     * The parameter order differs from the field order: the list pages comes before pageViews,
     * so swapping them at a call site would silently mix the two lists.
     */
    public SlotDialogClickListener(int index, CarActivity activity, float density, ArrayList pages, ViewGroup slot, FrameLayout page, ArrayList pageViews, Bitmap[] thumbs) {
        this.index = index;
        this.activity = activity;
        this.density = density;
        this.pages = pages;
        this.slot = slot;
        this.page = page;
        this.pageViews = pageViews;
        this.thumbs = thumbs;
    }

    @Override
    public final void onClick(View view) {
        AlertDialog.Builder dialog;
        final CarActivity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        ArrayList pages = this.pages;
        ViewGroup slot = this.slot;
        FrameLayout page = this.page;
        ArrayList pageViews = this.pageViews;
        Bitmap[] thumbs = this.thumbs;
        final EditText input = new EditText(activity);
        input.setHint("https://");
        input.setSingleLine();
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        FrameLayout container = new FrameLayout(activity);
        float density = this.density;
        // 20 dp of horizontal padding, truncated to whole pixels.
        int padding = (int) (20 * density);
        container.setPadding(padding, 0, padding, 0);
        container.addView(input);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert);
        Object[] titleArgs = new Object[1];
        int index = this.index;
        // The title is given a 1-based number, so index 0 is shown as 1.
        titleArgs[0] = index + 1;
        dialog = builder
                .setTitle(activity.getString(2131230857, titleArgs))
                .setView(container)
                .setPositiveButton(android.R.string.ok, new NoteConfirmListener(input, pages, index, slot, activity, page, pageViews, thumbs, density))
                .setNegativeButton(android.R.string.cancel, null);
        // The file check runs each time the dialog opens, so index 2 gets the neutral button only
        // while startshow/slot2.jpg exists.
        if (new File(new File(activity.getFilesDir(), "startshow"), "slot" + index + ".jpg").exists()) {
            dialog.setNeutralButton(2131230862, new DeleteSlotListener(index, slot, page, activity, pages, pageViews, thumbs));
        }
        dialog.show();
    }
}
