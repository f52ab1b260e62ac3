/*
 * App-side name (R8) for media3's AudioAttributes: a = content type. Hands on to the stand-in class
 * in stubs/.
 */
package l;

import androidx.media3.common.AudioAttributes;

public class f_2 extends AudioAttributes {
    public final int a;

    public f_2(int contentType, int usage) {
        super(contentType, usage);
        this.a = contentType;
    }

    /** The same attributes under this name; null stays null. */
    public static f_2 of(AudioAttributes attributes) {
        if (attributes == null || attributes instanceof f_2) {
            return (f_2) attributes;
        }
        return new f_2(attributes.contentType, attributes.usage);
    }
}
