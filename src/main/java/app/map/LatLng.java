/*
 * Immutable latitude/longitude pair in degrees with value equality, so points can be compared and
 * used as hash keys.
 */
package app.map;

public final class LatLng {
    public final double lat;
    public final double lon;

    public LatLng(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LatLng)) {
            return false;
        }
        LatLng latLng = (LatLng) other;
        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which keeps
        // equals consistent with hashCode.
        return Double.compare(this.lat, latLng.lat) == 0
                && Double.compare(this.lon, latLng.lon) == 0;
    }

    @Override
    public final int hashCode() {
        return Double.hashCode(this.lon) + (Double.hashCode(this.lat) * 31);
    }

    @Override
    public final String toString() {
        return "LatLng(lat=" + this.lat + ", lon=" + this.lon + ")";
    }
}
