/*
 * Reacts to taps on layout buttons and tile buttons for CarActivity. Kind 0 switches the activity
 * to the named layout and reports that layout to the screen service. Any other kind asks the
 * service to play the tile whose id it holds, cancels the pending task that hides the tiles panel,
 * and hides the panel at once. When the activity has no service, only the local change happens.
 */
package app.car.ui;

import android.view.View;

import com.obtevan.kalaamscar.screen.CarActivity;
import com.obtevan.kalaamscar.screen.ScreenService;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class ClickHandler implements View.OnClickListener {

   public final int kind;
   public final CarActivity activity;
   public final String value;

   public ClickHandler(CarActivity activity, String value, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.value = value;
   }

   @Override
   public final void onClick(View it) {
      try {
         switch (this.kind) {
         case 0: {
            CarActivity activity = this.activity;
            String layoutName = this.value;

            // Reading the static field triggers CarActivity's class initialization.
            Intrinsics.checkNotNullParameter(activity, "this$0");
            Intrinsics.checkNotNullParameter(layoutName, "$layout");

            // The layout is applied before the post, so the screen changes even when no service is
            // connected.
            activity.applyLayout(layoutName);

            ScreenService service = activity.service;
            if (service != null) {
               JSONObject payload = new JSONObject().put("layout", layoutName);
               Intrinsics.checkNotNullExpressionValue(payload, "put(...)");
               // The body sent is {"layout": name} at path "/layout".
               ScreenService.post$default(service, "/layout", payload, null, 12);
            }
            return;
         }
         default: {
            String tileId = this.value;
            CarActivity activity = this.activity;

            Intrinsics.checkNotNullParameter(activity, "this$0");
            ScreenService service = activity.service;
            if (service != null) {
               // The body sent is {"action": "play", "id": tileId} at path "/cmd".
               JSONObject payload = new JSONObject().put("action", "play").put("id", tileId);
               Intrinsics.checkNotNullExpressionValue(payload, "put(...)");
               ScreenService.post$default(service, "/cmd", payload, null, 8);
            }

            // Removes the scheduled hide so it does not fire later, after this tap has already
            // hidden the panel.
            activity.handler.removeCallbacks(activity.hideTilesTask);

            View tilesPanel = activity.tilesPanel;
            if (tilesPanel == null) {
               Intrinsics.throwUninitializedPropertyAccessException("tilesPanel");
               throw null;
            }

            // GONE, so the panel stops taking up space as well as being unseen.
            tilesPanel.setVisibility(View.GONE);
            return;
         }
         }
      } catch (Throwable thrown) {
         // Any exception, including the checked JSONException from put, propagates unchanged.
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows the checked JSONException of JSONObject.put without wrapping it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
