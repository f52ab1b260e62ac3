/*
 * Stand-in for androidx.media3.exoplayer.source.DefaultMediaSourceFactory (not served by any
 * registry here): it only carries the DataSource.Factory (and so the request headers) that the
 * player stand-in uses when it checks an item's URL.
 */
package androidx.media3.exoplayer.source;

import androidx.media3.datasource.DataSource;

public final class DefaultMediaSourceFactory implements MediaSource.Factory {
    private final DataSource.Factory dataSourceFactory;

    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    /** The factory given at construction (stand-in accessor). */
    public DataSource.Factory getDataSourceFactory() {
        return dataSourceFactory;
    }
}
