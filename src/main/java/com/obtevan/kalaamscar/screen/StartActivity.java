/*
 * Entry screen that goes straight to CarActivity unless a crash was recorded or the launch intent
 * has show set to true. In that case it builds, in code, a black scrolling page with a title, a
 * row of five action buttons and a selectable monospaced log report. Each button's
 * StartButtonAction gets this activity and an index from 0 to 4. saveErrorLog writes the same
 * report to public Downloads, falling back to the app's external files directory, and also runs
 * when a permission result with request code 9 arrives.
 */
package com.obtevan.kalaamscar.screen;

import core.UnitValue;

import fileio.FileUtils;

import function.Callback;

import intrinsics.NullChecks;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.media.session.b_2;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.OutputStream;

import carapp.ActionClickListener;
import carapp.StartButtonAction;

import app.car.ui.CrashLog;
import com.obtevan.kalaamscar.R;
import app.match.TextCharsets;

public final class StartActivity extends Activity {
    public static final int main;
    /**
     * Set once the report page is built; it stays null when the activity forwards straight to the
     * car screen.
     */
    public TextView errorText;

    static {
        main = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String lastCrash = CrashLog.readLastCrash(this);
        // Either a stored crash or the show extra keeps this screen open; without both, it
        // forwards and finishes.
        if (lastCrash == null && !this.getIntent().getBooleanExtra("show", false)) {
            this.openCarScreen();
        } else {
            // density turns dp into pixels: 24 dp at density 2.0 gives 48 px of padding.
            float density = this.getResources().getDisplayMetrics().density;
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(1);
            // A vertical layout (1) on opaque black (-16777216); the text colour -1 below is
            // white.
            root.setBackgroundColor(-16777216);
            int padding = (int)((float)24 * density);
            root.setPadding(padding, padding, padding, padding);
            TextView title = new TextView(this);
            title.setTextColor(-1);
            // Unit 2 is sp, so the title follows the user's font scale.
            title.setTextSize(2, 22.0F);
            String titleText;
            if (lastCrash != null) {
                titleText = this.getString(R.string.app_was_crashed);
            } else {
                titleText = this.getString(R.string.app_version_hint_prefs);
            }

            title.setText(titleText);
            root.addView(title);
            LinearLayout buttons = new LinearLayout(this);
            buttons.setOrientation(0);
            // 8388613 is Gravity.END, which pushes the buttons to the trailing edge.
            buttons.setGravity(8388613);
            String label = this.getString(R.string.base);
            NullChecks.checkValue(label, "getString(...)");
            // The index handed to StartButtonAction selects its action, in the same order as the
            // labels.
            addButton(buttons, this, label, new StartButtonAction(this, 0));
            label = this.getString(R.string.error_files);
            NullChecks.checkValue(label, "getString(...)");
            addButton(buttons, this, label, new StartButtonAction(this, 1));
            label = this.getString(R.string.copied);
            NullChecks.checkValue(label, "getString(...)");
            addButton(buttons, this, label, new StartButtonAction(this, 2));
            label = this.getString(R.string.save_error);
            NullChecks.checkValue(label, "getString(...)");
            addButton(buttons, this, label, new StartButtonAction(this, 3));
            label = this.getString(R.string.open_car_screen);
            NullChecks.checkValue(label, "getString(...)");
            addButton(buttons, this, label, new StartButtonAction(this, 4));
            root.addView(buttons);
            TextView logView = new TextView(this);
            logView.setTextColor(-1);
            logView.setTypeface(Typeface.MONOSPACE);
            logView.setTextSize(2, 15.0F);
            // The report is selectable, so it can be copied from the screen.
            logView.setTextIsSelectable(true);
            int verticalPadding = (int)((float)12 * density);
            logView.setPadding(0, verticalPadding, 0, verticalPadding);
            // Builds the same report text that saveErrorLog writes.
            logView.setText(CrashLog.buildLogReport(this));
            this.errorText = logView;
            root.addView(logView);
            ScrollView scrollView = new ScrollView(this);
            scrollView.setBackgroundColor(-16777216);
            // Match-parent width (-1) and wrap-content height (-2), so the scroll view can scroll
            // the whole column.
            scrollView.addView(root, new ViewGroup.LayoutParams(-1, -2));
            this.setContentView(scrollView);
        }
    }

    /**
     * Adds the buttons in call order, each wrapping its action in an ActionClickListener.
     */
    public static final void addButton(LinearLayout layout, StartActivity activity, String text, Callback action) {
        Button button = new Button(activity);
        button.setText(text);
        button.setOnClickListener(new ActionClickListener(action, 1));
        layout.addView(button);
    }

    public final void openCarScreen() {
        try {
            // The new-task flag 268435456 starts CarActivity in its own task.
            Intent intent = (new Intent(this, CarActivity.class)).addFlags(268435456);
            this.startActivity(intent);
        } catch (Throwable error) {
            // A launch failure is recorded through CrashReporter instead of being thrown; finish()
            // runs either way.
            CrashLog.instance.recordCrash(this, "StartActivity.openScreen", error);
        }

        this.finish();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        NullChecks.checkParameter(permissions, "permissions");
        NullChecks.checkParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 9 triggers a save here.
        if (requestCode == 9) {
            this.saveErrorLog();
        }

    }

    public final void saveErrorLog() {
        String report = CrashLog.buildLogReport(this);
        String savedPath = null;

        try {
            // Below API 29 the file goes straight into the public Downloads directory; from API 29
            // it goes through the MediaStore Downloads collection.
            if (Build.VERSION.SDK_INT < 29) {
                File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                downloads.mkdirs();
                File file = new File(downloads, "myCarConnect-car-errors.txt");
                FileUtils.writeText(file, report);
                savedPath = file.getAbsolutePath();
            } else {
                ContentValues values = new ContentValues();
                values.put("_display_name", "myCarConnect-car-errors.txt");
                values.put("mime_type", "text/plain");
                values.put("relative_path", Environment.DIRECTORY_DOWNLOADS);
                // insert may return null; savedPath then stays null and the failure toast shows,
                // with no fallback, because no exception was thrown.
                Uri uri = this.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    // Mode "wt" opens the file for writing and truncates it.
                    OutputStream stream = this.getContentResolver().openOutputStream(uri, "wt");
                    UnitValue written = null;
                    if (stream != null) {
                        try {
                            byte[] bytes = report.getBytes(TextCharsets.DEFAULT);
                            NullChecks.checkValue(bytes, "getBytes(...)");
                            stream.write(bytes);
                        } catch (Throwable error) {
                            // The stream and error go to b_2.n and the error is rethrown, so an
                            // Exception reaches the fallback below.
                            b_2.n(stream, error);
                            throw error;
                        }

                        // written is set only after a write and close both succeed, so savedPath
                        // marks a full save.
                        stream.close();
                        written = UnitValue.INSTANCE;
                    }

                    if (written != null) {
                        // A display path relative to shared storage rather than an absolute file
                        // path.
                        savedPath = "Download/myCarConnect-car-errors.txt";
                    }
                }
            }
        } catch (Exception e) {
            // Fall back to the app's own external files directory.
            try {
                // getExternalFilesDir can return null; then nothing is written and the failure
                // toast shows.
                File filesDir = this.getExternalFilesDir((String)null);
                if (filesDir != null) {
                    File file = new File(filesDir, "myCarConnect-car-errors.txt");
                    FileUtils.writeText(file, report);
                    savedPath = file.getAbsolutePath();
                }
            } catch (Exception ignored) {
            }
        }

        String message;
        // The toast shows either where the report was saved or that saving failed.
        if (savedPath != null) {
            message = this.getString(R.string.saved_to, new Object[]{savedPath});
        } else {
            message = this.getString(R.string.save_failed);
        }

        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
