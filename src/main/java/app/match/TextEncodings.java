package app.match;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

/** kotlin.text.Charsets under another name. */
public final class TextEncodings {
    public static final Charset UTF_8 = Charsets.UTF_8;

    private TextEncodings() {
    }
}
