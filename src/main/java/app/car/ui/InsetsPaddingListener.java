/*
 * Pads a view by the combined system-bar and display-cutout insets so that its content stays clear
 * of both.
 */
package app.car.ui;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

import app.lang.Checks;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    @Override // android.view.View.OnApplyWindowInsetsListener
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        Checks.checkParameter(view, "v");
        Checks.checkParameter(windowInsets, "insets");
        // The two inset types are OR-ed into one query, so every side reflects both the system
        // bars and the cutout.
        Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        Checks.checkResult(insets, "getInsets(...)");
        view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        // The insets are returned unconsumed, so child views still receive them.
        return windowInsets;
    }
}
