/*
 * Handles a tap on one of the tiles. It posts a "tile" action with the tile index to the service's
 * "/cmd" endpoint, cancels the pending auto-hide task and hides the tiles panel at once. A
 * tilesPanel that was never initialized causes the Kotlin uninitialized-property exception.
 * Checked JSON exceptions are rethrown unchanged through sneakyThrow.
 */
package app.car.ui;

import android.view.View;

import com.obtevan.kalaamscar.screen.CarActivity;
import com.obtevan.kalaamscar.screen.ScreenService;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class TileClickListener implements View.OnClickListener {

    public final ScreenService service;
    public final int tile;
    public final CarActivity activity;

    public TileClickListener(ScreenService service, int tile, CarActivity activity) {
        this.service = service;
        this.tile = tile;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        try {
            ScreenService screenService = service;
            Intrinsics.checkNotNullParameter(screenService, "$s");
            CarActivity carActivity = activity;
            Intrinsics.checkNotNullParameter(carActivity, "this$0");
            JSONObject command = new JSONObject().put("action", "tile").put("value", tile);
            Intrinsics.checkNotNullExpressionValue(command, "put(...)");
            ScreenService.post(screenService, "/cmd", command, null, 8);
            // The hide task is removed first so it cannot run again later on a panel that is
            // already hidden.
            carActivity.handler.removeCallbacks(carActivity.hideTilesTask);
            View tilesPanel = carActivity.tilesPanel;
            if (tilesPanel != null) {
                // GONE, so the hidden panel also takes no layout space.
                tilesPanel.setVisibility(View.GONE);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("tilesPanel");
                throw null;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
