/*
 * Runnables that carry an int value to one of three jobs: kind 0 runs a scheduled CarActivity
 * action, kind 1 looks up a radio link and posts the result through the service's main handler,
 * and other kinds apply an audio focus change to the focus manager and player reached through
 * s.b_2.
 */
package app.car.ui;

import com.obtevan.kalaamscar.screen.CarActivity;
import com.obtevan.kalaamscar.screen.ScreenService;

import radio.RadioFinder;
import radio.RadioLink;
import relay.RadioResultTask;

import java.util.Set;

public final class FocusDispatcher implements Runnable {

    public final int kind; public final Object target; public final int value; public FocusDispatcher(int value, int kind, Object target) {  this.kind = kind;this.target = target;this.value = value; }
@Override
public final void run() { int value = this.value; Object target = this.target; switch(kind){case 0: {int screenMode = CarActivity.screenMode;CarActivity this$0 = (CarActivity)target;S0.a_2.f((Object) this$0, "this$0");this$0.onObdGridResized(value);return;}case 1: {
		// A failing lookup is logged to the crash log as a warning and passed on as null, so
		// RadioResultTask is posted in every case.
		Set set = ScreenService.NEEDS_INTERNET;ScreenService this$0 = (ScreenService)target;S0.a_2.f((Object) this$0, "this$0");RadioLink tried;try{tried =RadioFinder.find();}catch(final Exception unused){CrashLog.instance.appendError(this$0,"WARN","radio with no phone: "+ unused);tried=null;}this$0.mainHandler.post(new RadioResultTask(value, this$0, tried));return;}default: {
        // Audio focus change: -3/-2 lost for a while, -1 lost, 1 gained
        s.c_2 focusManager = ((s.b_2)target).b;focusManager.getClass();
        if (value != -3 && value != -2) {
            if (value != -1) {
                if (value != 1) {
                    // Any other value is passed with a message to F0.a_2.b and changes no state.
                    F0.a_2.b(value, "Unknown focus change type: ", "AudioFocusManager");
                } else {
                    // On gain the state is set to 2 before the player is told.
                    focusManager.c(2);
                    s.w_2 listener = focusManager.c;
                    if (listener != null) {
                        s.z_2 player = listener.a;
                        player.o1(1, 1, player.O());
                    }
                }
            } else {
                // On loss the player is told first, then a() is called and the state is set to 1.
                s.w_2 listener = focusManager.c;
                if (listener != null) {
                    s.z_2 player = listener.a;
                    player.o1(-1, 2, player.O());
                }
                focusManager.a();
                focusManager.c(1);
            }
        } else {
            // -3 continues to the pause path only when attributes exist and their a field is 1;
            // otherwise it sets state 4 and leaves the player untouched. -2 always takes the pause
            // path.
            if (value != -2) {
                l.f_2 attributes = focusManager.d;
                if (attributes == null || attributes.a != 1) {
                    focusManager.c(4);
                    return;
                }
            }
            s.w_2 listener = focusManager.c;
            if (listener != null) {
                s.z_2 player = listener.a;
                player.o1(0, 1, player.O());
            }
            focusManager.c(3);
        }
        return;}}}
}
