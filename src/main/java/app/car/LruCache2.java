/*
 * A LinkedHashMap that drops its eldest entry once the size passes 200 after an insert. With
 * accessOrder true, this evicts the least recently used entry.
 */
package app.car;

import java.util.LinkedHashMap;
import java.util.Map;

import app.audio.CodecConfig;

public final class LruCache2 extends LinkedHashMap<String, CodecConfig> {
    private int maxEntries = 200;

    public LruCache2(int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
    }

    public final boolean removeEldestEntry(Map.Entry<String, CodecConfig> eldest) {
        return this.size() > maxEntries;
    }

}
