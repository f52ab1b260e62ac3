/*
 * Does background and main-thread work for filling slots, in two modes set by the constructor
 * used. Mode 0 runs on a worker thread: it passes each word with its position to b_2.downloadSlotPicture, posts a
 * PageRenderTask per word through the activity's handler, collects per-word errors plus a note
 * about leftover words, and posts a NotesDialogTask if any were collected. Mode 1 is posted by
 * FetchPageTask: if the page is still attached, it re-renders the slot and shows an error dialog
 * when a message was passed.
 */
package app.car.ui;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import android.support.v4.media.session.b_2;
import app.lang.Checks;
import com.obtevan.kalaamscar.screen.CarActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ImportTask implements Runnable {
    public final int mode;
    public final FrameLayout page;
    /**
     * In mode 0 this is the last argument of every b_2.downloadSlotPicture call; in mode 1 it is the slot that gets
     * re-rendered.
     */
    public final int slot;
    /**
     * In mode 0 this holds the words to process; in mode 1 it holds the error message, or null
     * when the call succeeded.
     */
    public final Object payload;
    public final CarActivity activity;
    public final ArrayList notes;
    public final ViewGroup root;
    public final ArrayList images;
    public final Bitmap[] thumbs;
    /**
     * In mode 0 this is the list handed to every PageRenderTask; in mode 1 it is the URL string
     * shown in the dialog.
     */
    public final Serializable data;
    public final float scale;

    public ImportTask(List words, CarActivity activity, int slot, ArrayList notes, FrameLayout page, ArrayList images, ViewGroup root, ArrayList selected, Bitmap[] thumbs, float scale) {
        this.mode = 0;
        this.payload = words;
        this.activity = activity;
        this.slot = slot;
        this.notes = notes;
        this.page = page;
        this.images = images;
        this.root = root;
        this.data = selected;
        this.thumbs = thumbs;
        this.scale = scale;
    }

    @Override // java.lang.Runnable
    public final void run() {
        float scale = this.scale;
        Object payload = this.payload;
        Serializable data = this.data;
        switch (mode) {
            case 0:
                List words = (List) payload;
                int i = this.slot;
                CarActivity carActivity = this.activity;
                Checks.checkParameter(carActivity, "this$0");
                ArrayList entered = this.notes;
                ArrayList selected = (ArrayList) data;
                ArrayList errors = new ArrayList();
                Iterator wordIt = words.iterator();
                // i2 is the 0-based position passed to b_2.O and PageRenderTask; i3 is the 1-based
                // number used in error lines.
                int i2 = 0;
                while (true) {
                    if (!wordIt.hasNext()) {
                        break;
                    }
                    int i3 = i2 + 1;
                    String str = (String) wordIt.next();
                    // A failure on one word does not stop the loop, and the page for that position
                    // is still rendered.
                    try {
                        b_2.downloadSlotPicture(carActivity, i2, str, i);
                    } catch (Exception e) {
                        Object error = e;
                        String message = e.getMessage();
                        if (message != null) {
                            error = message;
                        }
                        // For example, a failure on the second word "foo" with the message
                        // "timeout" adds "2: timeout\nfoo". When the message is null, the
                        // exception object itself is printed.
                        errors.add(i3 + ": " + error + "\n" + str);
                    }
                    // Posting once per word lets each page render as soon as its word is done,
                    // instead of after the whole loop.
                    carActivity.handler.post(new PageRenderTask(i2, this.root, this.page, carActivity, this.images, selected, this.thumbs));
                    i2 = i3;
                }
                // notes holds every word that was entered. For example, 15 words with 12 processed
                // add a string resource formatted with 3.
                if (entered.size() > words.size()) {
                    errors.add(carActivity.getString(2131230859, new Object[]{Integer.valueOf(entered.size() - words.size())}));
                }
                // The dialog is posted only when a word failed or words were dropped; a clean
                // import ends without one.
                if (!errors.isEmpty()) {
                    carActivity.handler.post(new NotesDialogTask(this.page, carActivity, errors, scale));
                    return;
                }
                return;
            default:
                FrameLayout page = this.page;
                Checks.checkParameter(page, "$page");
                Checks.checkParameter(this.activity, "this$0");
                ArrayList notes = this.notes;
                Checks.checkParameter(notes, "$notes");
                ViewGroup root = this.root;
                Checks.checkParameter(root, "$root");
                ArrayList images = this.images;
                Checks.checkParameter(images, "$images");
                Bitmap[] thumbs = this.thumbs;
                Checks.checkParameter(thumbs, "$thumbs");
                String url = (String) data;
                Checks.checkParameter(url, "$url");
                // A page with no parent was removed in the meantime, so the result is dropped with
                // no render and no dialog.
                if (page.getParent() != null) {
                    CarActivity.renderSlideCell(this.slot, root, page, this.activity, notes, images, thumbs);
                    // payload is null exactly when FetchPageTask's call returned normally.
                    if (payload != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity, android.R.style.Theme_DeviceDefault_Dialog_Alert);
                        TextView textView = new TextView(this.activity);
                        textView.setText(((String) payload) + "\n\n" + url);
                        // The text is made selectable so the message and URL can be copied.
                        textView.setTextIsSelectable(true);
                        // The padding scales a base of 20 by scale: for example, 2.0 gives 40
                        // pixels on the left, top and right, and none at the bottom.
                        int padding = (int) (20 * scale);
                        textView.setPadding(padding, padding, padding, 0);
                        builder.setView(textView).setPositiveButton(android.R.string.ok, null).show();
                    }
                }
                return;
        }
    }

    public ImportTask(FrameLayout page, int slot, String message, CarActivity activity, ArrayList notes, ViewGroup root, ArrayList images, Bitmap[] thumbs, String url, float scale) {
        this.mode = 1;
        this.page = page;
        this.slot = slot;
        this.payload = message;
        this.activity = activity;
        this.notes = notes;
        this.root = root;
        this.images = images;
        this.thumbs = thumbs;
        this.data = url;
        this.scale = scale;
    }
}
