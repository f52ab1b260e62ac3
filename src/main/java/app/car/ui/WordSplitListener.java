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

import app.collect.Chunker;
import app.collect.IoUtils;
import app.lang.Checks;
import com.obtevan.kalaamscar.screen.CarActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WordSplitListener implements DialogInterface.OnClickListener {
    public final EditText input;
    public final ViewGroup root;
    public final ArrayList labels;
    public final CarActivity activity;
    public final FrameLayout page;
    public final ArrayList images;
    public final Bitmap[] thumbs;
    public final float scale;

    public WordSplitListener(EditText editText, ViewGroup viewGroup, ArrayList arrayList, CarActivity carActivity, FrameLayout frameLayout, ArrayList arrayList2, Bitmap[] bitmapArr, float f) {
        this.input = editText;
        this.root = viewGroup;
        this.labels = arrayList;
        this.activity = carActivity;
        this.page = frameLayout;
        this.images = arrayList2;
        this.thumbs = bitmapArr;
        this.scale = f;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        EditText editText = this.input;
        ViewGroup viewGroup = this.root;
        ArrayList arrayList = this.labels;
        CarActivity carActivity = this.activity;
        Checks.checkParameter(carActivity, "this$0");
        FrameLayout frameLayout = this.page;
        ArrayList arrayList2 = this.images;
        Bitmap[] bitmapArr = this.thumbs;
        String string = editText.getText().toString();
        // Split the input on whitespace, drop empty parts and keep the first 12 words
        Pattern patternCompile = Pattern.compile("\\s+");
        Checks.checkResult(patternCompile, "compile(...)");
        Checks.checkParameter(string, "input");
        Matcher matcher = patternCompile.matcher(string);
        Iterable parts;
        // With no whitespace match, the whole text becomes a single part, even when it is empty;
        // empty input therefore yields no words after filtering.
        if (!matcher.find()) {
            parts = IoUtils.listOf(string.toString());
        } else {
            ArrayList arrayList3 = new ArrayList(10);
            int i2 = 0;
            // Each match ends one part, and the next part starts at the match's end. The tail
            // after the last match is added after the loop. Leading or trailing whitespace
            // therefore produces empty parts: for example, " a  b " splits into "", "a", "b", "".
            do {
                arrayList3.add(string.subSequence(i2, matcher.start()).toString());
                i2 = matcher.end();
            } while (matcher.find());
            arrayList3.add(string.subSequence(i2, string.length()).toString());
            parts = arrayList3;
        }
        ArrayList arrayList4 = new ArrayList();
        for (Object obj : parts) {
            String str = (String) obj;
            // Empty parts are dropped, so " a  b " leaves "a" and "b".
            if (str.length() > 0) {
                arrayList4.add(str);
            }
        }
        List firstWords = Chunker.take(12, arrayList4);
        int iMax = Math.max(viewGroup.getWidth(), viewGroup.getHeight());
        int size = firstWords.size();
        // Only the first size labels get the ellipsis. The labels list must hold at least as many
        // entries as words kept, or get throws IndexOutOfBoundsException.
        for (int i3 = 0; i3 < size; i3++) {
            ((TextView) arrayList.get(i3)).setText("…");
        }
        // The arguments are positional for ImportTask's first constructor. The kept words become
        // the payload, the larger root side goes into the slot field, and all non-empty words go
        // into notes. The labels go into images, and the caller's image list goes into data.
        new Thread(new ImportTask(firstWords, carActivity, iMax, arrayList4, frameLayout, arrayList, viewGroup, arrayList2, bitmapArr, this.scale)).start();
    }
}
