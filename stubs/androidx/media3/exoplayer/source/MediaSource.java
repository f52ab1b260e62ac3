/*
 * Stand-in for androidx.media3.exoplayer.source.MediaSource (not served by any registry here): only
 * the factory type that the player stand-in is built with.
 */
package androidx.media3.exoplayer.source;

public interface MediaSource {
    /** Says how the player turns items into sources. */
    interface Factory {
    }
}
