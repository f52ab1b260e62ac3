/*
 * Builds public OpenStreetMap tile URLs in zoom/x/y order; the shared INSTANCE passes 3 to its
 * superclass, matching invoke's three arguments.
 */
package app.map;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

public final class OsmTileSource extends Lambda<String> implements Function3<Integer, Integer, Integer, String> {
    public static final OsmTileSource INSTANCE = new OsmTileSource(3);

    @Override
    public final String invoke(Integer zoom, Integer x, Integer y) {
        return "https://tile.openstreetmap.org/" + zoom.intValue() + "/" + x.intValue() + "/"
                + y.intValue() + ".png";
    }

    public OsmTileSource(int arity) {
        super(arity);
    }
}
