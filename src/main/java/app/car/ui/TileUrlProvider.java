/*
 * Builds a map tile URL from a base URL and three integer coordinates, appending a night style
 * query when nightMode is set. For example, base B with arguments 5, 10, 12 in night mode yields
 * "B/tile/5/10/12.png?s=night".
 */
package app.car.ui;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

public final class TileUrlProvider extends Lambda<String> implements Function3<Integer, Integer, Integer, String> {
    public final String baseUrl;
    public final boolean nightMode;

    public TileUrlProvider(boolean nightMode, String baseUrl) {
        super(3);
        this.baseUrl = baseUrl;
        this.nightMode = nightMode;
    }

    @Override
    public final String invoke(Integer zoomValue, Integer colValue, Integer rowValue) {
        // The arguments are joined in the order given, with no range checks. Unboxing a null
        // Integer throws NullPointerException.
        int zoom = zoomValue.intValue();
        int col = colValue.intValue();
        int row = rowValue.intValue();
        String mode = this.nightMode ? "?s=night" : "";
        StringBuilder sb = new StringBuilder();
        sb.append(this.baseUrl);
        sb.append("/tile/");
        sb.append(zoom);
        sb.append('/');
        sb.append(col);
        sb.append('/');
        sb.append(row);
        sb.append(".png");
        sb.append(mode);
        return sb.toString();
    }
}
