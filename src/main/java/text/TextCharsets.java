package text;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

/** kotlin.text.Charsets under another name: both charsets are UTF-8. */
public final class TextCharsets {
    public static final Charset requestCharset = Charsets.UTF_8;
    public static final Charset responseCharset = Charsets.UTF_8;

    private TextCharsets() {
    }
}
