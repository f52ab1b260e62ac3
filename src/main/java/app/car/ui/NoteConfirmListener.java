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

    public NoteConfirmListener(EditText input, ArrayList labels, int index, ViewGroup root, CarActivity activity, FrameLayout page, ArrayList images, Bitmap[] thumbs, float scale) {
        this.input = input;
        this.labels = labels;
        this.index = index;
        this.root = root;
        this.activity = activity;
        this.page = page;
        this.images = images;
        this.thumbs = thumbs;
        this.scale = scale;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        EditText input = this.input;
        ArrayList labels = this.labels;
        ViewGroup root = this.root;
        CarActivity activity = this.activity;
        Checks.checkParameter(activity, "this$0");
        FrameLayout page = this.page;
        ArrayList images = this.images;
        Bitmap[] thumbs = this.thumbs;
        String text = TextUtil.trim(input.getText().toString()).toString();
        // Blank or whitespace-only input does nothing: the label keeps its old text and no thread
        // starts.
        if (text.length() == 0) {
            return;
        }
        int index = this.index;
        ((TextView) labels.get(index)).setText("…");
        // The larger dimension of the root is passed on as the size limit. For example, a 1080×720
        // root gives 1080, and a root that has not been laid out yet gives 0.
        int maxSize = Math.max(root.getWidth(), root.getHeight());
        // The work runs on a new thread rather than the dialog's thread. FetchPageTask posts its
        // result back through the activity's handler.
        new Thread(new FetchPageTask(activity, index, text, maxSize, page, labels, root, images, thumbs, this.scale)).start();
    }
}
