/*
 * Value holder for a discovered host and its name. Equality and hashing cover both fields, and
 * toString prints them as "Found(...)".
 */
package app.car.ui;

import kotlin.jvm.internal.Intrinsics;

public final class DiscoveredService {
    public final String host;
    public final String name;

    public DiscoveredService(String host, String name) {
        this.host = host;
        this.name = name;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DiscoveredService)) {
            return false;
        }
        String otherHost = ((DiscoveredService) other).host;
        String host = this.host;
        // areEqual compares the fields without throwing on null, and both host and name must
        // match.
        return Intrinsics.areEqual(host, otherHost) && Intrinsics.areEqual(this.name, ((DiscoveredService) other).name);
    }

    @Override
    public final int hashCode() {
        // Combines the fields as 31 × host hash plus name hash, so objects that are equal always
        // get the same hash.
        return this.name.hashCode() + (this.host.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Found(host=" + this.host + ", name=" + this.name + ")";
    }
}
