/*
 * The album-art entries held in memory, for the service's "alive" log line: a live read-only view
 * of ArtLoader.cache (what ArtCache.cache also names), so entries.size() is the number of cached
 * pictures at the moment it is read.
 */
package app.car;

import com.obtevan.myandroidauto.ArtLoader;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

public final class ArtRegistry {
    public static final Collection<Object> entries = new AbstractCollection<Object>() {
        @Override
        public Iterator<Object> iterator() {
            return ((java.util.Map<Object, Object>) ArtLoader.cache.snapshot()).values().iterator();
        }

        @Override
        public int size() {
            return ArtLoader.cache.snapshot().size();
        }
    };

    private ArtRegistry() {
    }
}
