package Y0;

import kotlin.text.StringsKt;

/** Part of kotlin.text.StringsKt under its shrunk name. */
public final class m_2 {
    private m_2() {
    }

    /** StringsKt.toIntOrNull(text, radix): the number, or null when text is not one. */
    public static Integer a0(String text, int radix) {
        return StringsKt.toIntOrNull(text, radix);
    }
}
