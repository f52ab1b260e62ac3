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

    public DismissPopupAction(CarActivity activity, String str, int i) {
        // Any value of i other than 1 passes 0 to LambdaBase.
        super(i == 1 ? 1 : 0);
        this.activity = activity;
        this.title = str;
    }

    @Override // app.func.Action
    public Object invoke() {
        CarActivity carActivity = this.activity;
        carActivity.setPanelVisible(false);
        carActivity.openPage(this.title);
        return Empty.INSTANCE;
    }

    @Override // app.func.Callback1
    public Object invoke(Object obj) {
        Checks.checkParameter((ImageButton) obj, "it");
        CarActivity carActivity = this.activity;
        PopupWindow popupWindow = carActivity.popup;
        // The popup may not exist, so it is dismissed only when set; the page opens either way.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        carActivity.openPage(this.title);
        return Empty.INSTANCE;
    }
}
