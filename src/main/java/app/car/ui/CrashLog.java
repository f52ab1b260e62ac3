/*
 * Persists crash and error information in the app's files directory. crash.txt holds only the most
 * recent crash report, errors.txt accumulates timestamped ERROR and CRASH records, and
 * buildLogReport stitches both behind a device summary. Writes to errors.txt go through the
 * synchronized appendError on the shared instance. Every file operation swallows its exceptions,
 * so error reporting itself never throws. An optional static listener also receives a one-line
 * summary of each handled error.
 */
package app.car.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.obtevan.kalaamscar.screen.CarApp;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.WeakHashMap;

import app.map.TileCache;
import app.match.TextUtil;
import trace.FrameWrapper;
import trace.StackFormatter;
import util.IoUtils;

public final class CrashLog {
    public static final CrashLog instance = new CrashLog();
    /**
     * Volatile so that a listener set on one thread is seen by the error path on another; null
     * disables the summary.
     */
    public static volatile ScreenTask listener;

    public static String buildReport(ContextWrapper contextWrapper, String where, Throwable error) {
        // A fresh formatter is made on every call, since SimpleDateFormat is not thread-safe and
        // errors can arrive on any thread.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date date = new Date();
        StringBuilder sb = new StringBuilder();
        sb.append(simpleDateFormat.format(date));
        sb.append("  com.mycarconnect.car 0.262\n");
        sb.append(deviceInfo());
        sb.append("\n\ncrash in ");
        sb.append(where);
        sb.append(":\n");
        sb.append(Log.getStackTraceString(error));
        return sb.toString();
    }

    public static String deviceInfo() {
        String[] abis = Build.SUPPORTED_ABIS;
        StringBuilder joined = new StringBuilder();
        int count = 0;
        for (String abi : abis) {
            // The comma goes before every ABI except the first, giving for example
            // arm64-v8a,armeabi-v7a.
            if (++count > 1) {
                joined.append(",");
            }
            android.support.v4.media.session.b_2.appendElement(joined, abi, null);
        }
        String abiList = joined.toString();
        Runtime runtime = Runtime.getRuntime();
        StringBuilder sb = new StringBuilder();
        sb.append("Android ");
        sb.append(Build.VERSION.RELEASE);
        sb.append(" (SDK ");
        sb.append(Build.VERSION.SDK_INT);
        sb.append("), ");
        sb.append(Build.MANUFACTURER);
        sb.append(' ');
        sb.append(Build.MODEL);
        sb.append(" (");
        sb.append(Build.DEVICE);
        sb.append('/');
        sb.append(Build.BOARD);
        sb.append("), ABIs ");
        sb.append(abiList);
        sb.append(", heap max ");
        // Converts bytes to whole megabytes, rounded down: 268435456 gives 256.
        sb.append(runtime.maxMemory() / 1048576);
        sb.append(" MB, display ");
        sb.append(Build.DISPLAY);
        return sb.toString();
    }

    /**
     * Returns null both when crash.txt is absent and when reading it fails, so callers cannot tell
     * the two cases apart.
     */
    public static String readLastCrash(Context context) {
        String report = null;
        try {
            File file = new File(context.getFilesDir(), "crash.txt");
            if (!file.exists()) {
                file = null;
            }
            if (file != null) {
                report = IoUtils.readText(file);
            }
        } catch (Exception unused) {
        }
        return report;
    }

    public static String buildLogReport(Context context) {
        StringBuilder sb = new StringBuilder("myCarConnect-Car 0.262 (com.mycarconnect.car)\n");
        sb.append(deviceInfo());
        sb.append("\n\n");
        String lastCrash = readLastCrash(context);
        if (lastCrash != null) {
            sb.append("LAST CRASH\n");
            sb.append(lastCrash);
            sb.append("\n\n");
        }
        StringBuilder header = sb.append("ERROR LOG (oldest first)\n");
        String errors = "";
        try {
            File file = new File(context.getFilesDir(), "errors.txt");
            String text = file.exists() ? IoUtils.readText(file) : null;
            if (text != null) {
                errors = text;
            }
        } catch (Exception unused) {
        }
        // A missing, empty or unreadable errors.txt all print (none).
        return header.append(errors.length() == 0 ? "(none)\n" : errors).toString();
    }

    public final synchronized void appendError(Context context, String tag, String text) {
        try {
            File file = new File(context.getFilesDir(), "errors.txt");
            // keep the log bounded: drop the older half, starting at a line boundary
            if (file.length() > 200000) {
                String log = IoUtils.readText(file);
                String second = log.substring(log.length() / 2);
                IoUtils.writeText(file, TextUtil.trimToLine(second, '\n', second));
            }
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date date = new Date();
            StringBuilder sb = new StringBuilder();
            sb.append(simpleDateFormat.format(date));
            sb.append("  ");
            sb.append(tag);
            sb.append("  ");
            sb.append(text);
            sb.append('\n');
            // Each record is a timestamp, a tag and then the text; multi-line text such as a stack
            // trace stays multi-line.
            IoUtils.appendText(file, sb.toString());
        } catch (Exception unused) {
        }
    }

    /**
     * Writes the report to crash.txt, replacing any earlier one, then appends it to errors.txt and
     * stores a one-line summary.
     */
    public final void recordCrash(ContextWrapper contextWrapper, String where, Throwable error) {
        String report = buildReport(contextWrapper, where, error);
        try {
            IoUtils.writeText(new File(contextWrapper.getFilesDir(), "crash.txt"), report);
        } catch (Exception unused) {
        }
        appendError(contextWrapper, "CRASH", report);
        try {
            SharedPreferences.Editor edit = contextWrapper.getSharedPreferences("link", 0).edit();
            StackTraceElement[] stackTrace = error.getStackTrace();
            // commit() writes synchronously, so the summary is stored before CrashHandler passes
            // the crash on. The summary names only the top stack frame, or null for an empty
            // trace.
            edit.putString("crash", "crash in " + where + ": " + error + " at " + (stackTrace.length == 0 ? null : stackTrace[0])).commit();
        } catch (Exception ignored) {
        }
    }

    public final void recordHandledError(CarApp carApp, String where, Throwable error) {
        // On out-of-memory, tries first to release memory and then requests a collection before
        // writing anything. The release attempt is wrapped in catch Throwable because it may fail
        // the same way.
        if (error instanceof OutOfMemoryError) {
            try {
                WeakHashMap cache = TileCache.cache;
                android.support.v4.media.session.b_2.clearTileMemory();
            } catch (Throwable unused) {
            }
            System.gc();
        }
        try {
            String stackTraceString = Log.getStackTraceString(error);
            // The logged trace is parsed and reformatted with StackFormatter rather than stored
            // raw as in crash reports.
            appendError(carApp, "ERROR", "handled in " + where + ": " + StackFormatter.format(new FrameWrapper(TextUtil.parseStackTrace(stackTraceString))));
            ScreenTask summaryListener = listener;
            if (summaryListener != null) {
                StackTraceElement[] stackTrace = error.getStackTrace();
                summaryListener.consume("handled in " + where + ": " + error + " at " + (stackTrace.length == 0 ? null : stackTrace[0]));
            }
        } catch (Throwable ignored) {
        }
    }
}
