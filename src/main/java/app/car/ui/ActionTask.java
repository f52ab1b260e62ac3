/*
 * A callback the activity hands to a background job. perform() runs its action (DispatchTask
 * kind 11); onResult(value) passes a result, and speak(text) a message for the user, to its result
 * function. The mirror stream uses it as its sink: onResult(null) once the first picture is on
 * screen, speak(text) when the stream fails, so one Function1 of the activity shows or hides the
 * mirror status line.
 */
package app.car.ui;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public class ActionTask {
    public final Function0 action;
    public final Function1 result;

    public ActionTask(Function0 action, Function1 result) {
        this.action = action;
        this.result = result;
    }

    /** A callback that only takes results and messages. */
    public ActionTask(Function1 result) {
        this(null, result);
    }

    /** A callback that only runs an action. */
    public ActionTask(Function0 action) {
        this(action, null);
    }

    public void perform() {
        if (action != null) {
            action.invoke();
        }
    }

    public void onResult(Object value) {
        if (result != null) {
            result.invoke(value);
        }
    }

    public void speak(String text) {
        onResult(text);
    }
}
