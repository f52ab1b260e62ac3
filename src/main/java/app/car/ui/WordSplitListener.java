/*
 * A confirm handler for a dialog that takes many words at once. It splits the entered text on
 * whitespace, keeps at most 12 non-empty words, marks that many labels as pending, and hands the
 * work to ImportTask on a new thread. The full word list is passed along too, so the task can
 * report how many words were left over.
 */
package app.car.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.lang.Checks;
import com.obtevan.kalaamscar.screen.CarActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;

public final class WordSplitListener implements DialogInterface.OnClickListener {
    public final EditText input;
    public final ViewGroup root;
    public final ArrayList labels;
    public final CarActivity activity;
    public final FrameLayout page;
    public final ArrayList images;
    public final Bitmap[] thumbs;
    public final float scale;

    public WordSplitListener(EditText input, ViewGroup root, ArrayList labels, CarActivity activity, FrameLayout page, ArrayList images, Bitmap[] thumbs, float scale) {
        this.input = input;
        this.root = root;
        this.labels = labels;
        this.activity = activity;
        this.page = page;
        this.images = images;
        this.thumbs = thumbs;
        this.scale = scale;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        EditText input = this.input;
        ViewGroup root = this.root;
        ArrayList labels = this.labels;
        CarActivity activity = this.activity;
        Checks.checkParameter(activity, "this$0");
        FrameLayout page = this.page;
        ArrayList images = this.images;
        Bitmap[] thumbs = this.thumbs;
        String text = input.getText().toString();
        // Split the input on whitespace, drop empty parts and keep the first 12 words
        Pattern whitespace = Pattern.compile("\\s+");
        Checks.checkResult(whitespace, "compile(...)");
        Checks.checkParameter(text, "input");
        Matcher matcher = whitespace.matcher(text);
        Iterable parts;
        // With no whitespace match, the whole text becomes a single part, even when it is empty;
        // empty input therefore yields no words after filtering.
        if (!matcher.find()) {
            parts = CollectionsKt.listOf(text.toString());
        } else {
            ArrayList split = new ArrayList(10);
            int start = 0;
            // Each match ends one part, and the next part starts at the match's end. The tail
            // after the last match is added after the loop. Leading or trailing whitespace
            // therefore produces empty parts: for example, " a  b " splits into "", "a", "b", "".
            do {
                split.add(text.subSequence(start, matcher.start()).toString());
                start = matcher.end();
            } while (matcher.find());
            split.add(text.subSequence(start, text.length()).toString());
            parts = split;
        }
        ArrayList words = new ArrayList();
        for (Object part : parts) {
            String word = (String) part;
            // Empty parts are dropped, so " a  b " leaves "a" and "b".
            if (word.length() > 0) {
                words.add(word);
            }
        }
        List firstWords = CollectionsKt.take(words, 12);
        int maxSide = Math.max(root.getWidth(), root.getHeight());
        int size = firstWords.size();
        // Only the first size labels get the ellipsis. The labels list must hold at least as many
        // entries as words kept, or get throws IndexOutOfBoundsException.
        for (int index = 0; index < size; index++) {
            ((TextView) labels.get(index)).setText("…");
        }
        // The arguments are positional for ImportTask's first constructor. The kept words become
        // the payload, the larger root side goes into the slot field, and all non-empty words go
        // into notes. The labels go into images, and the caller's image list goes into data.
        new Thread(new ImportTask(firstWords, activity, maxSide, words, page, labels, root, images, thumbs, this.scale)).start();
    }
}
