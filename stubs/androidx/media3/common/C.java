/*
 * Stand-in for androidx.media3.common.C (not served by any registry here): called members only.
 * Part of a plain stand-in for the media3 player: it keeps a player's state and calls its
 * listeners, and decodes no audio.
 */
package androidx.media3.common;

public final class C {
    /** A time or duration that is not known. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    /** An index that is not known. */
    public static final int INDEX_UNSET = -1;

    private C() {
    }
}
