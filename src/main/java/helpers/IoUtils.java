package helpers;

import java.io.File;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/** kotlin.io.FilesKt under another name. */
public final class IoUtils {
    private IoUtils() {
    }

    /** FilesKt.readText in UTF-8. */
    public static String readText(File file) {
        return FilesKt.readText(file, Charsets.UTF_8);
    }
}
