/*
 * Opens a page by its title from two entry points. As a no-argument Action it first hides the
 * activity's panel. As a one-argument callback that takes an ImageButton, it first dismisses the
 * activity's popup window.
 */
package app.car.ui;

import android.widget.ImageButton;
import android.widget.PopupWindow;

import app.core.Empty;
import app.func.Action;
import app.func.Callback1;
import app.lang.Checks;
import app.lang.LambdaBase;
import com.obtevan.kalaamscar.screen.CarActivity;

public final class DismissPopupAction extends LambdaBase implements Action, Callback1 {
    public final CarActivity activity;
    public final String title;

    public DismissPopupAction(CarActivity activity, String title, int arity) {
        // Any arity other than 1 passes 0 to LambdaBase.
        super(arity == 1 ? 1 : 0);
        this.activity = activity;
        this.title = title;
    }

    @Override // app.func.Action
    public Object invoke() {
        CarActivity activity = this.activity;
        activity.setPanelVisible(false);
        activity.openPage(this.title);
        return Empty.INSTANCE;
    }

    @Override // app.func.Callback1
    public Object invoke(Object button) {
        Checks.checkParameter((ImageButton) button, "it");
        CarActivity activity = this.activity;
        PopupWindow popup = activity.popup;
        // The popup may not exist, so it is dismissed only when set; the page opens either way.
        if (popup != null) {
            popup.dismiss();
        }
        activity.openPage(this.title);
        return Empty.INSTANCE;
    }
}
