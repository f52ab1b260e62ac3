package util;

import java.io.File;

import kotlin.io.FilesKt;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;

import ranges.IndexRange;

/**
 * A bag of helpers under one name: File.readText/writeText/appendText in UTF-8, coerceIn (clamp),
 * until (range), and the app's check of which OBD tiles are drawn as dials (needsStyle).
 */
public final class IoUtils {
    private IoUtils() {
    }

    /** FilesKt.readText in UTF-8. */
    public static String readText(File file) {
        return FilesKt.readText(file, Charsets.UTF_8);
    }

    /** FilesKt.writeText in UTF-8: replaces the file's content with the text. */
    public static void writeText(File file, String text) {
        FilesKt.writeText(file, text, Charsets.UTF_8);
    }

    /** FilesKt.appendText in UTF-8. */
    public static void appendText(File file, String text) {
        FilesKt.appendText(file, text, Charsets.UTF_8);
    }

    /** RangesKt.coerceIn(int). */
    public static int clamp(int value, int minimumValue, int maximumValue) {
        return RangesKt.coerceIn(value, minimumValue, maximumValue);
    }

    /** RangesKt.until: from, from + 1, ..., to - 1. */
    public static IndexRange range(int from, int to) {
        return IndexRange.until(from, to);
    }

    /**
     * True for the tiles drawn as analog dials, the analog speed (SPDA) and RPM (RPMA) readings,
     * whose JSON therefore carries the chosen dial style.
     */
    public static boolean needsStyle(String id) {
        return "SPDA".equals(id) || "RPMA".equals(id);
    }
}
