/*
 * Stand-in for androidx.media3.common.PlaybackException (not served by any registry here): called
 * members only. Part of a plain stand-in for the media3 player, which decodes no audio; the player
 * raises these when an item's source cannot be reached or is not media (see ExoPlayerImpl).
 */
package androidx.media3.common;

import java.util.HashMap;
import java.util.Map;

public class PlaybackException extends Exception {
    public static final int ERROR_CODE_IO_UNSPECIFIED = 2000;
    public static final int ERROR_CODE_IO_NETWORK_CONNECTION_FAILED = 2001;
    public static final int ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT = 2002;
    public static final int ERROR_CODE_IO_BAD_HTTP_STATUS = 2004;
    public static final int ERROR_CODE_IO_FILE_NOT_FOUND = 2005;
    public static final int ERROR_CODE_IO_NO_PERMISSION = 2006;
    public static final int ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED = 3003;

    private static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        name(ERROR_CODE_IO_UNSPECIFIED, "ERROR_CODE_IO_UNSPECIFIED");
        name(ERROR_CODE_IO_NETWORK_CONNECTION_FAILED, "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED");
        name(ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT, "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT");
        name(ERROR_CODE_IO_BAD_HTTP_STATUS, "ERROR_CODE_IO_BAD_HTTP_STATUS");
        name(ERROR_CODE_IO_FILE_NOT_FOUND, "ERROR_CODE_IO_FILE_NOT_FOUND");
        name(ERROR_CODE_IO_NO_PERMISSION, "ERROR_CODE_IO_NO_PERMISSION");
        name(ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED, "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED");
    }

    private static void name(int code, String name) {
        NAMES.put(code, name);
    }

    public final int errorCode;

    public PlaybackException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public final String getErrorCodeName() {
        return getErrorCodeName(errorCode);
    }

    public static String getErrorCodeName(int errorCode) {
        String name = NAMES.get(errorCode);
        return name != null ? name : "invalid error code";
    }
}
