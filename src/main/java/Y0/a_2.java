package Y0;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

/** kotlin.text.Charsets under its shrunk name: b is UTF-8. */
public final class a_2 {
    public static final Charset b = Charsets.UTF_8;

    private a_2() {
    }
}
