/*
 * The album-art cache under the name the service's memory trim uses: ArtCache.cache is
 * ArtLoader.cache, the same LruCache (a static member reached through this subclass).
 */
package display;

import com.obtevan.myandroidauto.ArtLoader;

public abstract class ArtCache extends ArtLoader {
    private ArtCache() {
    }
}
