/*
 * Builds public OpenStreetMap tile URLs in zoom/x/y order; the shared INSTANCE passes 3 to its
 * superclass, matching d's three arguments.
 */
package app.map;

public final class OsmTileSource extends S0.b_2 implements R0.d_2 {
    public static final OsmTileSource INSTANCE = new OsmTileSource(3);

    @Override
    public final String d(Integer zoom, Integer x, Integer y) {
        return "https://tile.openstreetmap.org/" + zoom.intValue() + "/" + x.intValue() + "/"
                + y.intValue() + ".png";
    }

    public OsmTileSource(int arity) {
        super(arity);
    }
}
