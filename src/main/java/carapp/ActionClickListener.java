/*
 * A click listener that forwards every click to a stored Action. Both modes end in the same invoke
 * call.
 */
package carapp;

import android.view.View;

import app.func.Action;
import app.lang.LambdaBase;

public final class ActionClickListener implements View.OnClickListener {
    public final LambdaBase target;
    public final int mode;

    public ActionClickListener(Action action, int mode) {
        this.mode = mode;
        // The cast requires the action to also be a LambdaBase; otherwise construction throws
        // ClassCastException.
        this.target = (LambdaBase) action;
    }

    @Override
    public final void onClick(View view) {
        LambdaBase callback = this.target;
        switch (mode) {
            case 0:
                ((Action) callback).invoke();
                return;
            default:
                ((Action) callback).invoke();
                return;
        }
    }
}
