/*
 * Shortens a logged stack trace for the error log: every exception line (the first one and each
 * "Caused by:") is kept with at most MAX_FRAMES of its frames; the frames left out are counted in
 * one "... N more" line, and the library's own "... N more" lines are kept as they are. Lines are
 * joined with "\n" and indented like the original trace.
 */
package trace;

public final class StackFormatter {
    /** Frames kept under each exception line. */
    public static final int MAX_FRAMES = 8;

    private StackFormatter() {
    }

    public static String format(FrameWrapper trace) {
        StringBuilder out = new StringBuilder();
        int frames = 0;
        int skipped = 0;
        for (String line : trace.lines) {
            if (FrameWrapper.isFrame(line)) {
                if (frames < MAX_FRAMES) {
                    append(out, "\tat " + line.substring(3));
                } else {
                    skipped++;
                }
                frames++;
                continue;
            }
            if (skipped > 0) {
                append(out, "\t... " + skipped + " more");
                skipped = 0;
            }
            frames = 0;
            append(out, line.startsWith("...") ? "\t" + line : line);
        }
        if (skipped > 0) {
            append(out, "\t... " + skipped + " more");
        }
        return out.toString();
    }

    private static void append(StringBuilder out, String line) {
        if (out.length() > 0) {
            out.append('\n');
        }
        out.append(line);
    }
}
