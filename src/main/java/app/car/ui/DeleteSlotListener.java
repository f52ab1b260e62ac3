/*
 * A confirm handler that deletes the stored image for one slot and then re-renders that slot's
 * page. The file lives in the "startshow" directory under the app's files directory and is named
 * after the slot. CarActivity.renderSlideCell receives the same slot together with the captured views,
 * lists and thumbnail array.
 */
package app.car.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.lang.Checks;
import com.obtevan.kalaamscar.screen.CarActivity;

import java.io.File;
import java.util.ArrayList;

public final class DeleteSlotListener implements DialogInterface.OnClickListener {
    public final CarActivity activity;
    public final int slot;
    public final ArrayList notes;
    public final ViewGroup root;
    public final FrameLayout page;
    public final ArrayList images;
    public final Bitmap[] thumbs;

    public DeleteSlotListener(int slot, ViewGroup root, FrameLayout page, CarActivity activity, ArrayList notes, ArrayList images, Bitmap[] thumbs) {
        this.activity = activity;
        this.slot = slot;
        this.notes = notes;
        this.root = root;
        this.page = page;
        this.images = images;
        this.thumbs = thumbs;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        CarActivity activity = this.activity;
        // Each captured reference is checked for null before use. A missing one therefore fails
        // here with a named parameter, not later inside renderSlideCell.
        Checks.checkParameter(activity, "this$0");
        ArrayList notes = this.notes;
        Checks.checkParameter(notes, "$notes");
        ViewGroup root = this.root;
        Checks.checkParameter(root, "$root");
        FrameLayout page = this.page;
        Checks.checkParameter(page, "$page");
        ArrayList images = this.images;
        Checks.checkParameter(images, "$images");
        Bitmap[] thumbs = this.thumbs;
        Checks.checkParameter(thumbs, "$thumbs");
        int slot = this.slot;
        // For slot 3 the path is filesDir/startshow/slot3.jpg. File.delete returns false rather
        // than throwing when the file does not exist, and the result is ignored, so the page is
        // re-rendered either way.
        new File(new File(activity.getFilesDir(), "startshow"), "slot" + slot + ".jpg").delete();
        CarActivity.renderSlideCell(slot, root, page, activity, notes, images, thumbs);
    }
}
