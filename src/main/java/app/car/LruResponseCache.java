/*
 * A LinkedHashMap that drops its eldest entry once the size passes 200 after an insert. With
 * accessOrder true, this evicts the least recently used entry.
 */
package app.car;

import java.util.LinkedHashMap;
import java.util.Map;

import app.audio.SimplePair;

public final class LruResponseCache extends LinkedHashMap<String, SimplePair> {
    private int maxEntries = 200;

    public LruResponseCache(int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
    }

    public final boolean removeEldestEntry(Map.Entry<String, SimplePair> eldest) {
        return this.size() > maxEntries;
    }

}
