/*
 * Stand-in for androidx.media3.common.AudioAttributes (not served by any registry here): called
 * members only. Part of a plain stand-in for the media3 player (no audio is decoded); the player's
 * audio-focus handling reads these.
 */
package androidx.media3.common;

public class AudioAttributes {
    /** Content type of speech (android.media.AudioAttributes.CONTENT_TYPE_SPEECH). */
    public static final int AUDIO_CONTENT_TYPE_SPEECH = 1;

    public final int contentType;
    public final int usage;

    protected AudioAttributes(int contentType, int usage) {
        this.contentType = contentType;
        this.usage = usage;
    }
}
