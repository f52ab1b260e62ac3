package app.match;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

/** kotlin.text.Charsets under another name: DEFAULT is UTF-8. */
public final class TextCharsets {
    public static final Charset DEFAULT = Charsets.UTF_8;

    private TextCharsets() {
    }
}
