package com.google.common.util.concurrent;

import android.view.View;

import app.car.ui.StatusIndicator;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * A Runnable under a shrunk Guava name; R8 merged two into this class, told apart by kind.
 * Kind 0 is Guava's Futures.addCallback listener (CallbackListener): run once the future (first)
 * is done, it hands the result to the FutureCallback (second), onSuccess or onFailure.
 * Kind 1 blinks a StatusIndicator's dot (first) on its activity's handler: while the status is
 * not OK and the dot is shown, it toggles the dot between full and 0.15 opacity every 500 ms.
 */
public final class t_2 implements Runnable {
    public final Object first;
    public final Object second;
    public final int kind;

    public t_2(Object first, Object second, int kind) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void run() {
        if (kind == 0) {
            Future future = (Future) first;
            FutureCallback callback = (FutureCallback) second;
            Object value;
            try {
                value = Futures.getDone(future);
            } catch (ExecutionException e) {
                callback.onFailure(e.getCause());
                return;
            } catch (RuntimeException | Error e) {
                callback.onFailure(e);
                return;
            }
            callback.onSuccess(value);
            return;
        }
        StatusIndicator indicator = (StatusIndicator) first;
        View dot = indicator.view;
        if (Boolean.FALSE.equals(indicator.state) && dot.getVisibility() == View.VISIBLE) {
            dot.setAlpha(dot.getAlpha() > 0.5f ? 0.15f : 1.0f);
            indicator.activity.handler.postDelayed(this, 500L);
        }
    }
}
