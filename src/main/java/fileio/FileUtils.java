package fileio;

import java.io.File;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/** kotlin.io.FilesKt under another name. */
public final class FileUtils {
    private FileUtils() {
    }

    /** FilesKt.writeText in UTF-8: replaces the file's content with the text. */
    public static void writeText(File file, String text) {
        FilesKt.writeText(file, text, Charsets.UTF_8);
    }
}
