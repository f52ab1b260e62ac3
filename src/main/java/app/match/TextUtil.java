package app.match;

import java.util.List;

import kotlin.text.StringsKt;

/**
 * Part of kotlin.text.StringsKt under other names, plus the app's own small text helpers
 * (firstAfter, stripPort, trimToLine, truncate, parseStackTrace) written with them.
 */
public final class TextUtil {
    private TextUtil() {
    }

    /** StringsKt.contains(text, char). */
    public static boolean contains(CharSequence text, char c) {
        return StringsKt.contains(text, c, false);
    }

    /**
     * The text after the first occurrence of the delimiter, or the whole text when it has none:
     * a JSON object "{...}" without its opening brace.
     */
    public static String firstAfter(String text, String delimiter) {
        return StringsKt.substringAfter(text, delimiter, text);
    }

    /** StringsKt.removePrefix. */
    public static String removePrefix(String text, String prefix) {
        return StringsKt.removePrefix(text, prefix);
    }

    /**
     * "host:port" without the port: the text before the last ':' (so "[::1]:8765" gives "[::1]"),
     * or the whole text when there is no ':'.
     */
    public static String stripPort(String hostPort) {
        return StringsKt.substringBeforeLast(hostPort, ':', hostPort);
    }

    /** StringsKt.substringAfter(text, delimiter), the whole text when the delimiter is missing. */
    public static String substringAfter(String text, String delimiter) {
        return StringsKt.substringAfter(text, delimiter, text);
    }

    /** StringsKt.substringBefore(text, delimiter), the whole text when the delimiter is missing. */
    public static String substringBefore(String text, char delimiter) {
        return StringsKt.substringBefore(text, delimiter, text);
    }

    /**
     * The last n characters of a log report (StringsKt.takeLast), so the clipboard keeps its
     * newest lines.
     */
    public static String takeLast(String text, int n) {
        return StringsKt.takeLast(text, n);
    }

    /** StringsKt.trim: without leading and trailing whitespace. */
    public static CharSequence trim(CharSequence text) {
        return StringsKt.trim(text);
    }

    /** StringsKt.trim(text, chars): without those characters at either end. */
    public static String trimChars(String text, char... chars) {
        return StringsKt.trim(text, chars).toString();
    }

    /**
     * The text after the first line break (StringsKt.substringAfter(text, lineBreak, missing)):
     * a text cut at an arbitrary point then starts at a whole line; without a break, missing.
     */
    public static String trimToLine(String text, char lineBreak, String missing) {
        return StringsKt.substringAfter(text, lineBreak, missing);
    }

    /** The last n characters of a log report (StringsKt.takeLast), its newest lines. */
    public static String truncate(String text, int n) {
        return StringsKt.takeLast(text, n);
    }

    /** The lines of a stack trace text (StringsKt.lines), the first being the exception itself. */
    public static List<String> parseStackTrace(String stackTrace) {
        return StringsKt.lines(stackTrace);
    }
}
