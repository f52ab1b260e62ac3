/*
 * Wraps a TileMapView so it can be passed where R0 callbacks are expected: a() schedules a redraw
 * and d() asks the view's current tile URL function.
 */
package app.map;

import com.obtevan.myandroidauto.nav.TileMapView;

import kotlin.Unit;

public final class TileMapSource extends S0.b_2 implements R0.d_2, R0.a_2 {
    public final TileMapView view;

    /** Kind 1 builds the zero-argument repaint callback, any other kind the tile URL function. */
    public TileMapSource(final TileMapView view, int kind) {
        super(kind == 1 ? 0 : 3);
        this.view = view;
    }

    @Override
    public Object a() {
        // postInvalidate may be called from any thread.
        this.view.postInvalidate();
        return Unit.INSTANCE;
    }

    @Override
    public String d(Integer zoom, Integer x, Integer y) {
        return view.getTileUrl().d(zoom.intValue(), x.intValue(), y.intValue());
    }
}
