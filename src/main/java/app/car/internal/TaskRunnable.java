/*
 * Runnables whose five untyped slots hold different objects depending on kind. Kind 2 posts a
 * stored crash log and a log line as JSON to the phone link.
 */
package app.car.internal;

import android.content.SharedPreferences;

import com.obtevan.kalaamscar.screen.ScreenService;

import java.io.File;

import org.json.JSONObject;

import app.car.ui.PhoneLinkFinder;
import helpers.IoUtils;
import text.TextUtil;

/**
 * The slots are cast back to concrete types inside run. The constructor must store objects that
 * match the chosen kind, or run throws ClassCastException.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;

    public TaskRunnable(Object first, Object second, Object third, Object fourth, Object fifth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 2:
                // Log upload. A non-null crash slot means a crash is recorded.
                SharedPreferences sharedPreferences = (SharedPreferences) this.third;
                ScreenService screenService = (ScreenService) this.second;
                String level = (String) this.fourth;
                String text = (String) this.fifth;
                String crash = (String) this.first;
                try {
                    if (crash != null) {
                        String crashLog = null;
                        try {
                            File file = new File(screenService.getFilesDir(), "crash.txt");
                            // crash.txt in the app's files directory is preferred. Any read error
                            // is swallowed and falls back to the crash string plus a fixed suffix.
                            if (!file.exists()) {
                                file = null;
                            }
                            if (file != null) {
                                crashLog = IoUtils.readText(file);
                            }
                        } catch (Exception ignored) {
                        }
                        if (crashLog != null) {
                            crashLog = TextUtil.truncate(crashLog, 4000);
                        } else {
                            crashLog = crash + " (com.example.app 0.262)";
                        }
                        PhoneLinkFinder phoneState = screenService.getPhoneLink();
                        JSONObject crashEntry = new JSONObject().put("level", "crash").put("text", crashLog);
                        // The stored crash flag is removed only after this post returns without
                        // throwing, so a failed post leaves it for a later attempt.
                        phoneState.postJson("/log", crashEntry, 10000);
                        sharedPreferences.edit().remove("crash").apply();
                    }
                    // The regular log entry is posted with level and text, after any crash entry.
                    // Any exception from either post ends the task silently.
                    PhoneLinkFinder link = screenService.getPhoneLink();
                    JSONObject logEntry = new JSONObject().put("level", level).put("text", text);
                    link.postJson("/log", logEntry, 10000);
                    return;
                } catch (Exception ignored) {
                    return;
                }
        }
    }
}
