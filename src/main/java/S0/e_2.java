package S0;

import java.util.regex.Pattern;

/**
 * kotlin.jvm.internal.Ref.ObjectRef under its shrunk name: a mutable holder whose value is the
 * field h. R8 merged another holder into the same class, so the constructors differ:
 * (kind, (byte) 0) makes an empty holder; (kind) makes the holder of a fixed value, where kind 0
 * holds the pattern of a subfolder link in an HTML folder listing (ImageScraper.linkPatterns;
 * group 1 is the link, ending in "/").
 */
public final class e_2 {
    public Object h;

    /** An empty holder (Ref.ObjectRef). */
    public e_2(int kind, byte unused) {
    }

    /** A holder of a fixed value chosen by kind. */
    public e_2(int kind) {
        if (kind == 0) {
            this.h = Pattern.compile("href\\s*=\\s*[\"']([^\"'#?]+/)(?:\\?[^\"']*)?[\"']",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        }
    }

    @Override
    public String toString() {
        return String.valueOf(h);
    }
}
