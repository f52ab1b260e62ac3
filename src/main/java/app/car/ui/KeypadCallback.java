/*
 * Kotlin lambda object whose constructor picks one of five behaviours by setting kind, target,
 * extra and the arity passed to Lambda. The no-argument invoke serves kinds 0, 2 and 4. The
 * one-argument invoke serves kind 1 and shows or hides mirror messages. The two-argument invoke
 * serves kind 3 and cycles labels. Each invoke casts target and extra to what its own constructor
 * stored.
 */
package app.car.ui;

import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtevan.kalaamscar.screen.CarActivity;
import com.obtevan.kalaamscar.screen.ScreenService;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

public final class KeypadCallback extends Lambda implements Function0, Function1, Function2 {
    public final int kind;
    public final Object extra;
    public final Object target;

    public KeypadCallback(Function0 function, View view) {
        super(0);
        this.kind = 4;
        this.extra = function;
        this.target = view;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 0:
                Ref.BooleanRef once = (Ref.BooleanRef) this.target;
                // The shared BooleanRef makes the wrapped function run at most once across every
                // callback holding the same ref; later calls just return Unit.
                if (!once.element) {
                    once.element = true;
                    ((Function0) this.extra).invoke();
                }
                return Unit.INSTANCE;
            case 2:
                View view = (LinearLayout) this.target;
                ViewAnimator.TOKENS.remove(view);
                view.setAlpha(1.0f);
                CarActivity carActivity = (CarActivity) this.extra;
                Handler handler = carActivity.handler;
                DelayedTask hideTask = carActivity.hideControls;
                // Removing the pending hide first makes each call restart the 8-second timer
                // instead of queueing another hide. For example, calls at 0 s and 5 s hide the
                // controls at 13 s. The Boolean from postDelayed is returned.
                handler.removeCallbacks(hideTask);
                return carActivity.handler.postDelayed(hideTask, 8000L);
            // Kind 4 runs the wrapped function first, then fades the view to full opacity over 225
            // ms with no end listener.
            default:
                ((Function0) this.extra).invoke();
                ViewAnimator animator = new ViewAnimator((View) this.target);
                animator.setAlpha(1.0f);
                animator.setDuration(225L);
                animator.endAction = null;
                animator.start();
                return Unit.INSTANCE;
        }
    }

    @Override
    public Object invoke(Object arg) {
        String message = (String) arg;
        CarActivity carActivity = (CarActivity) this.target;
        // A null message hides mirrorStatus (GONE). Otherwise the message is logged as a warning
        // and shown through a string resource that takes it as its argument (VISIBLE). An
        // uninitialized mirrorStatus throws on both paths.
        if (message == null) {
            View view = carActivity.mirrorStatus;
            if (view != null) {
                view.setVisibility(View.GONE);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mirrorStatus");
                throw null;
            }
        } else {
            ((ScreenService) this.extra).log("warn", "mirror: ".concat(message));
            TextView textView = carActivity.mirrorStatus;
            if (textView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mirrorStatus");
                throw null;
            }
            textView.setText(carActivity.getString(2131230801, new Object[]{message}));
            View statusView = carActivity.mirrorStatus;
            if (statusView != null) {
                statusView.setVisibility(View.VISIBLE);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mirrorStatus");
                throw null;
            }
        }
        return Unit.INSTANCE;
    }

    @Override
    public Object invoke(Object first, Object second) {
        int index = ((Number) first).intValue();
        int labelRes = ((Number) second).intValue();
        ArrayList labels = (ArrayList) this.extra;
        // The index wraps around the label list, so index 5 with three labels picks labels[2]. An
        // empty list makes the modulo throw ArithmeticException.
        String label = (String) labels.get(index % labels.size());
        return CarActivity.showCaption((CarActivity) this.target, label, labelRes);
    }

    public KeypadCallback(Ref.BooleanRef once, Function0 function) {
        super(0);
        this.kind = 0;
        this.target = once;
        this.extra = function;
    }

    public KeypadCallback(LinearLayout layout, CarActivity activity) {
        super(0);
        this.kind = 2;
        this.target = layout;
        this.extra = activity;
    }

    public KeypadCallback(CarActivity activity, ScreenService service) {
        super(1);
        this.kind = 1;
        this.target = activity;
        this.extra = service;
    }

    public KeypadCallback(CarActivity activity, ArrayList list) {
        super(2);
        this.kind = 3;
        this.target = activity;
        this.extra = list;
    }
}
