/*
 * Shows the collected notes in a scrollable dialog of selectable text, but only if the page it was
 * created for is still attached when it runs.
 */
package app.car.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obtevan.kalaamscar.screen.CarActivity;

import java.util.ArrayList;

import util.Chunker;

public final class NotesDialogTask implements Runnable {
    public final FrameLayout page;
    public final CarActivity activity;
    public final ArrayList notes;
    public final float density;
    public NotesDialogTask(FrameLayout page, CarActivity activity, ArrayList notes, float density) {
        this.page = page;
        this.activity = activity;
        this.notes = notes;
        this.density = density;
    }

    @Override
    public final void run() {
        View page = this.page;
        CarActivity activity = this.activity;
        ArrayList notes = this.notes;
        // If the page has no parent, the dialog is skipped entirely.
        if (page.getParent() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert);
            ScrollView scroll = new ScrollView(activity);
            TextView text = new TextView(activity);
            // The notes are separated from each other by a blank line.
            text.setText(Chunker.joinToString(notes, "\n\n", null, 62));
            text.setTextIsSelectable(true);
            // Padding is 20 dp, converted with the density captured at construction, so a density
            // of 2.0 gives 40 px.
            int pad = (int) (20 * density);
            text.setPadding(pad, pad, pad, 0);
            scroll.addView(text);
            builder.setView(scroll).setPositiveButton(android.R.string.ok, null).show();
        }
    }
}
