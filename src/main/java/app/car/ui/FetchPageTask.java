/*
 * A worker-thread step started by NoteConfirmListener. It calls b_2.downloadSlotPicture with the activity, slot,
 * typed text and size limit, and turns any exception into a message. It then always posts an
 * ImportTask in its second mode through the activity's handler, which re-renders the slot and
 * shows the message.
 */
package app.car.ui;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import android.support.v4.media.session.b_2;
import app.lang.Checks;
import com.obtevan.kalaamscar.screen.CarActivity;

import java.util.ArrayList;

public final class FetchPageTask implements Runnable {
    public final CarActivity activity;
    public final int slot;
    public final String url;
    public final int maxSize;
    public final FrameLayout page;
    public final ArrayList notes;
    public final ViewGroup root;
    public final ArrayList images;
    public final Bitmap[] thumbs;
    public final float scale;

    public FetchPageTask(CarActivity activity, int slot, String url, int maxSize, FrameLayout page, ArrayList notes, ViewGroup root, ArrayList images, Bitmap[] thumbs, float scale) {
        this.activity = activity;
        this.slot = slot;
        this.url = url;
        this.maxSize = maxSize;
        this.page = page;
        this.notes = notes;
        this.root = root;
        this.images = images;
        this.thumbs = thumbs;
        this.scale = scale;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String message;
        int i = this.slot;
        int i2 = this.maxSize;
        CarActivity carActivity = this.activity;
        Checks.checkParameter(carActivity, "this$0");
        String str = this.url;
        Checks.checkParameter(str, "$url");
        FrameLayout page = this.page;
        ArrayList notes = this.notes;
        ViewGroup root = this.root;
        ArrayList images = this.images;
        Bitmap[] thumbs = this.thumbs;
        try {
            // message stays null only when this call returns normally; ImportTask uses null to
            // skip its error dialog.
            b_2.downloadSlotPicture(carActivity, i, str, i2);
            message = null;
        } catch (Exception e) {
            message = e.getMessage();
            if (message == null) {
                // An exception without a message falls back to toString, so the dialog still names
                // the exception class.
                message = e.toString();
            }
        }
        // This is posted on success and on failure alike, so the slot is re-rendered after every
        // attempt while its page is still attached.
        carActivity.handler.post(new ImportTask(page, i, message, carActivity, notes, root, images, thumbs, str, this.scale));
    }
}
