/*
 * Stand-in for androidx.media3.common.AudioAttributes (not served by any registry here): called
 * members only. Part of a plain stand-in for the media3 player (no audio is decoded); the player's
 * audio-focus handling reads these.
 */
package androidx.media3.common;

public class AudioAttributes {
    /** Content type of speech (android.media.AudioAttributes.CONTENT_TYPE_SPEECH). */
    public static final int AUDIO_CONTENT_TYPE_SPEECH = 1;
    /** Content type of music (android.media.AudioAttributes.CONTENT_TYPE_MUSIC). */
    public static final int AUDIO_CONTENT_TYPE_MUSIC = 2;
    /** Usage of media (android.media.AudioAttributes.USAGE_MEDIA). */
    public static final int USAGE_MEDIA = 1;

    public static final AudioAttributes DEFAULT = new Builder().build();

    public final int contentType;
    public final int usage;

    protected AudioAttributes(int contentType, int usage) {
        this.contentType = contentType;
        this.usage = usage;
    }

    public static final class Builder {
        private int contentType;
        private int usage = USAGE_MEDIA;

        public Builder() {
        }

        public Builder setContentType(int contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setUsage(int usage) {
            this.usage = usage;
            return this;
        }

        public AudioAttributes build() {
            return new AudioAttributes(contentType, usage);
        }
    }
}
