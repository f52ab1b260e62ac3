/*
 * Does background and main-thread work for filling slots, in two modes set by the constructor
 * used. Mode 0 runs on a worker thread: it passes each word with its position to b_2.O, posts a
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
     * In mode 0 this is the last argument of every b_2.O call; in mode 1 it is the slot that gets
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

    public ImportTask(List list, CarActivity carActivity, int i, ArrayList arrayList, FrameLayout frameLayout, ArrayList arrayList2, ViewGroup viewGroup, ArrayList arrayList3, Bitmap[] bitmapArr, float f) {
        this.mode = 0;
        this.payload = list;
        this.activity = carActivity;
        this.slot = i;
        this.notes = arrayList;
        this.page = frameLayout;
        this.images = arrayList2;
        this.root = viewGroup;
        this.data = arrayList3;
        this.thumbs = bitmapArr;
        this.scale = f;
    }

    @Override // java.lang.Runnable
    public final void run() {
        float f = this.scale;
        Object obj = this.payload;
        Serializable serializable2 = this.data;
        switch (mode) {
            case 0:
                List list = (List) obj;
                int i = this.slot;
                CarActivity carActivity = this.activity;
                Checks.checkParameter(carActivity, "this$0");
                ArrayList arrayList = this.notes;
                ArrayList selected = (ArrayList) serializable2;
                ArrayList arrayList3 = new ArrayList();
                Iterator it = list.iterator();
                // i2 is the 0-based position passed to b_2.O and PageRenderTask; i3 is the 1-based
                // number used in error lines.
                int i2 = 0;
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    int i3 = i2 + 1;
                    String str = (String) it.next();
                    // A failure on one word does not stop the loop, and the page for that position
                    // is still rendered.
                    try {
                        b_2.O(carActivity, i2, str, i);
                    } catch (Exception e) {
                        Object error = e;
                        String message = e.getMessage();
                        if (message != null) {
                            error = message;
                        }
                        // For example, a failure on the second word "foo" with the message
                        // "timeout" adds "2: timeout\nfoo". When the message is null, the
                        // exception object itself is printed.
                        arrayList3.add(i3 + ": " + error + "\n" + str);
                    }
                    // Posting once per word lets each page render as soon as its word is done,
                    // instead of after the whole loop.
                    carActivity.handler.post(new PageRenderTask(i2, this.root, this.page, carActivity, this.images, selected, this.thumbs));
                    i2 = i3;
                }
                // notes holds every word that was entered. For example, 15 words with 12 processed
                // add a string resource formatted with 3.
                if (arrayList.size() > list.size()) {
                    arrayList3.add(carActivity.getString(2131230859, new Object[]{Integer.valueOf(arrayList.size() - list.size())}));
                }
                // The dialog is posted only when a word failed or words were dropped; a clean
                // import ends without one.
                if (!arrayList3.isEmpty()) {
                    carActivity.handler.post(new NotesDialogTask(this.page, carActivity, arrayList3, f));
                    return;
                }
                return;
            default:
                FrameLayout frameLayout2 = this.page;
                Checks.checkParameter(frameLayout2, "$page");
                Checks.checkParameter(this.activity, "this$0");
                ArrayList arrayList4 = this.notes;
                Checks.checkParameter(arrayList4, "$notes");
                ViewGroup viewGroup2 = this.root;
                Checks.checkParameter(viewGroup2, "$root");
                ArrayList arrayList5 = this.images;
                Checks.checkParameter(arrayList5, "$images");
                Bitmap[] bitmapArr2 = this.thumbs;
                Checks.checkParameter(bitmapArr2, "$thumbs");
                String str2 = (String) serializable2;
                Checks.checkParameter(str2, "$url");
                // A page with no parent was removed in the meantime, so the result is dropped with
                // no render and no dialog.
                if (frameLayout2.getParent() != null) {
                    CarActivity.renderPage(this.slot, viewGroup2, frameLayout2, this.activity, arrayList4, arrayList5, bitmapArr2);
                    // obj is null exactly when FetchPageTask's call returned normally.
                    if (obj != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity, android.R.style.Theme_DeviceDefault_Dialog_Alert);
                        TextView textView = new TextView(this.activity);
                        textView.setText(((String) obj) + "\n\n" + str2);
                        // The text is made selectable so the message and URL can be copied.
                        textView.setTextIsSelectable(true);
                        // The padding scales a base of 20 by scale: for example, 2.0 gives 40
                        // pixels on the left, top and right, and none at the bottom.
                        int i4 = (int) (20 * f);
                        textView.setPadding(i4, i4, i4, 0);
                        builder.setView(textView).setPositiveButton(android.R.string.ok, null).show();
                    }
                }
                return;
        }
    }

    public ImportTask(FrameLayout frameLayout, int i, String str, CarActivity carActivity, ArrayList arrayList, ViewGroup viewGroup, ArrayList arrayList2, Bitmap[] bitmapArr, String str2, float f) {
        this.mode = 1;
        this.page = frameLayout;
        this.slot = i;
        this.payload = str;
        this.activity = carActivity;
        this.notes = arrayList;
        this.root = viewGroup;
        this.images = arrayList2;
        this.thumbs = bitmapArr;
        this.data = str2;
        this.scale = f;
    }
}
