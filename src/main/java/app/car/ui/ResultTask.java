/*
 * A function without arguments whose value is wanted: compute() and produce() both run it.
 * ScreenTask implements it, so the worker tasks that hand a ScreenTask's value to a future
 * (DispatchTask kind 21) or read the page and snapshot for the web share get the same object.
 */
package app.car.ui;

import kotlin.jvm.functions.Function0;

public interface ResultTask extends Function0<Object> {
    default Object compute() {
        return invoke();
    }

    default Object produce() {
        return invoke();
    }
}
