/*
 * Wraps a TileMapView so it can be passed where Kotlin functions are expected: invoke() schedules a
 * redraw and invoke(zoom, x, y) asks the view's current tile URL function.
 */
package app.map;

import com.obtevan.myandroidauto.nav.TileMapView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

public final class TileMapSource extends Lambda implements Function3, Function0 {
    public final TileMapView view;

    /** Kind 1 builds the zero-argument repaint callback, any other kind the tile URL function. */
    public TileMapSource(final TileMapView view, int kind) {
        super(kind == 1 ? 0 : 3);
        this.view = view;
    }

    @Override
    public Object invoke() {
        // postInvalidate may be called from any thread.
        this.view.postInvalidate();
        return Unit.INSTANCE;
    }

    @Override
    public Object invoke(Object zoom, Object x, Object y) {
        return view.getTileUrl().invoke((Integer) zoom, (Integer) x, (Integer) y);
    }
}
