/*
 * Handles a text field's editor action by sending the field's input through CarActivity and
 * reporting that the action was consumed.
 */
package app.car.ui;

import android.view.KeyEvent;
import android.widget.TextView;

import com.obtevan.kalaamscar.screen.CarActivity;

import kotlin.jvm.internal.Intrinsics;

public final class EditorActionHandler implements TextView.OnEditorActionListener {

   public final int kind;
   public final CarActivity activity;

   public EditorActionHandler(CarActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
      CarActivity activity = this.activity;
      // Both branches do the same work, so the kind chosen at construction does not change the
      // result.
      switch (this.kind) {
      case 0: {
         // Reading the static field triggers CarActivity's class initialization.
         Intrinsics.checkNotNullParameter(activity, "this$0");
         activity.submitInput();
         // Returning true tells the TextView the action was handled, so no default action follows.
         return true;
      }
      default: {
         Intrinsics.checkNotNullParameter(activity, "this$0");
         activity.submitInput();
         return true;
      }
      }
   }
}
