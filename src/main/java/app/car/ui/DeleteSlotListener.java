/*
 * A confirm handler that deletes the stored image for one slot and then re-renders that slot's
 * page. The file lives in the "startshow" directory under the app's files directory and is named
 * after the slot. CarActivity.renderPage receives the same slot together with the captured views,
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

    public DeleteSlotListener(int i, ViewGroup viewGroup, FrameLayout frameLayout, CarActivity carActivity, ArrayList arrayList, ArrayList arrayList2, Bitmap[] bitmapArr) {
        this.activity = carActivity;
        this.slot = i;
        this.notes = arrayList;
        this.root = viewGroup;
        this.page = frameLayout;
        this.images = arrayList2;
        this.thumbs = bitmapArr;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        CarActivity carActivity = this.activity;
        // Each captured reference is checked for null before use. A missing one therefore fails
        // here with a named parameter, not later inside renderPage.
        Checks.checkParameter(carActivity, "this$0");
        ArrayList arrayList = this.notes;
        Checks.checkParameter(arrayList, "$notes");
        ViewGroup viewGroup = this.root;
        Checks.checkParameter(viewGroup, "$root");
        FrameLayout frameLayout = this.page;
        Checks.checkParameter(frameLayout, "$page");
        ArrayList arrayList2 = this.images;
        Checks.checkParameter(arrayList2, "$images");
        Bitmap[] bitmapArr = this.thumbs;
        Checks.checkParameter(bitmapArr, "$thumbs");
        int i2 = this.slot;
        // For slot 3 the path is filesDir/startshow/slot3.jpg. File.delete returns false rather
        // than throwing when the file does not exist, and the result is ignored, so the page is
        // re-rendered either way.
        new File(new File(carActivity.getFilesDir(), "startshow"), "slot" + i2 + ".jpg").delete();
        CarActivity.renderPage(i2, viewGroup, frameLayout, carActivity, arrayList, arrayList2, bitmapArr);
    }
}
