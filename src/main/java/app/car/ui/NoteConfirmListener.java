/*
 * Handles the confirm button of a text-entry dialog for one slot. It trims the typed text, marks
 * that slot's label as pending with an ellipsis, and starts a background thread that runs
 * FetchPageTask with the text and the larger side of the root view. The views, lists and thumbnail
 * array captured at construction are passed to the task unchanged.
 */
package app.car.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.lang.Checks;
import app.match.TextUtil;
import com.obtevan.kalaamscar.screen.CarActivity;

import java.util.ArrayList;

public final class NoteConfirmListener implements DialogInterface.OnClickListener {
    public final EditText input;
    public final ArrayList labels;
    public final int index;
    public final ViewGroup root;
    public final CarActivity activity;
    public final FrameLayout page;
    public final ArrayList images;
    public final Bitmap[] thumbs;
    public final float scale;

    public NoteConfirmListener(EditText editText, ArrayList arrayList, int i, ViewGroup viewGroup, CarActivity carActivity, FrameLayout frameLayout, ArrayList arrayList2, Bitmap[] bitmapArr, float f) {
        this.input = editText;
        this.labels = arrayList;
        this.index = i;
        this.root = viewGroup;
        this.activity = carActivity;
        this.page = frameLayout;
        this.images = arrayList2;
        this.thumbs = bitmapArr;
        this.scale = f;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        EditText editText = this.input;
        ArrayList arrayList = this.labels;
        ViewGroup viewGroup = this.root;
        CarActivity carActivity = this.activity;
        Checks.checkParameter(carActivity, "this$0");
        FrameLayout frameLayout = this.page;
        ArrayList arrayList2 = this.images;
        Bitmap[] bitmapArr = this.thumbs;
        String obj = TextUtil.trim(editText.getText().toString()).toString();
        // Blank or whitespace-only input does nothing: the label keeps its old text and no thread
        // starts.
        if (obj.length() == 0) {
            return;
        }
        int i2 = this.index;
        ((TextView) arrayList.get(i2)).setText("…");
        // The larger dimension of the root is passed on as the size limit. For example, a 1080×720
        // root gives 1080, and a root that has not been laid out yet gives 0.
        int iMax = Math.max(viewGroup.getWidth(), viewGroup.getHeight());
        // The work runs on a new thread rather than the dialog's thread. FetchPageTask posts its
        // result back through the activity's handler.
        new Thread(new FetchPageTask(carActivity, i2, obj, iMax, frameLayout, arrayList, viewGroup, arrayList2, bitmapArr, this.scale)).start();
    }
}
