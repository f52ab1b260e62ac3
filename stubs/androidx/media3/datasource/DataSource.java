/*
 * Stand-in for androidx.media3.datasource.DataSource (not served by any registry here): only what
 * the player stand-in needs to be told how to reach a source (request headers). It reads no data.
 */
package androidx.media3.datasource;

public interface DataSource {
    /** Says how the player's sources are reached. */
    interface Factory {
    }
}
