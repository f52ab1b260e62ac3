/*
 * App-side name (R8) for media3's PlaybackException: g = error code, a() = its constant's name.
 * Hands on to the stand-in class in stubs/.
 */
package l;

import androidx.media3.common.PlaybackException;

public class U_2 extends PlaybackException {
    public final int g;

    public U_2(String message, Throwable cause, int errorCode) {
        super(message, cause, errorCode);
        this.g = errorCode;
    }

    /** The same error under this name. */
    public static U_2 of(PlaybackException error) {
        if (error instanceof U_2) {
            return (U_2) error;
        }
        U_2 copy = new U_2(error.getMessage(), error.getCause(), error.errorCode);
        copy.setStackTrace(error.getStackTrace());
        return copy;
    }

    public String a() {
        return getErrorCodeName();
    }
}
