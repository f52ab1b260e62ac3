/*
 * Zero-argument callback that applies the visibility given at construction to the activity's
 * connectPanel and returns Unit. If connectPanel is still null when invoked, it throws the
 * uninitialized-property exception.
 */
package app.car.ui;

import android.view.View;

import com.obtevan.kalaamscar.screen.CarActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ConnectPanelVisibilityAction extends Lambda implements Function0 {
    public final CarActivity activity;
    /**
     * Passed straight to setVisibility, so it must be one of the View visibility constants.
     */
    public final int visibility;

    public ConnectPanelVisibilityAction(CarActivity activity, int visibility) {
        super(0);
        this.activity = activity;
        this.visibility = visibility;
    }

    @Override
    public final Object invoke() {
        CarActivity activity = this.activity;
        View view = activity.connectPanel;
        if (view != null) {
            view.setVisibility(visibility);
            return Unit.INSTANCE;
        }
        Intrinsics.throwUninitializedPropertyAccessException("connectPanel");
        throw null;
    }
}
