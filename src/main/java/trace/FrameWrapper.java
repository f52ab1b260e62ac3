/*
 * The lines of one logged stack trace (as Log.getStackTraceString gives them), trimmed and without
 * blank lines, ready for StackFormatter to shorten.
 */
package trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FrameWrapper {
    public final List<String> lines;

    public FrameWrapper(List<String> rawLines) {
        List<String> kept = new ArrayList<>();
        if (rawLines != null) {
            for (String line : rawLines) {
                String t = line == null ? "" : line.trim();
                if (!t.isEmpty()) {
                    kept.add(t);
                }
            }
        }
        this.lines = Collections.unmodifiableList(kept);
    }

    /** True for a frame line ("at pkg.Class.method(File.java:12)"). */
    public static boolean isFrame(String line) {
        return line.startsWith("at ");
    }
}
