/*
 * Stand-in for androidx.media3.datasource.DefaultHttpDataSource (not served by any registry here):
 * only the factory and its request headers, which the player stand-in sends when it checks that an
 * item's URL answers. It reads no media.
 */
package androidx.media3.datasource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class DefaultHttpDataSource {
    private DefaultHttpDataSource() {
    }

    public static final class Factory implements DataSource.Factory {
        private final Map<String, String> requestProperties = new HashMap<>();

        public Factory() {
        }

        /** Headers sent with every request (replaces the earlier ones). */
        public Factory setDefaultRequestProperties(Map<String, String> properties) {
            synchronized (requestProperties) {
                requestProperties.clear();
                requestProperties.putAll(properties);
            }
            return this;
        }

        /** A copy of the headers (stand-in accessor). */
        public Map<String, String> getDefaultRequestProperties() {
            synchronized (requestProperties) {
                return Collections.unmodifiableMap(new HashMap<>(requestProperties));
            }
        }
    }
}
