/*
 * Runnables that carry an int value to one of three jobs: kind 0 runs a scheduled CarActivity
 * action, kind 1 looks up a radio link and posts the result through the service's main handler,
 * and other kinds apply an audio focus change to the focus manager and player reached through
 * an AudioFocusManager.AudioFocusListener.
 */
package app.car.ui;

import com.obtevan.kalaamscar.screen.CarActivity;
import com.obtevan.kalaamscar.screen.ScreenService;

import radio.RadioFinder;
import radio.RadioLink;
import relay.RadioResultTask;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.util.Log;
import androidx.media3.exoplayer.AudioFocusManager;
import androidx.media3.exoplayer.ExoPlayerImpl;


import kotlin.jvm.internal.Intrinsics;

public final class FocusDispatcher implements Runnable {

    public final int kind; public final Object target; public final int value; public FocusDispatcher(int value, int kind, Object target) {  this.kind = kind;this.target = target;this.value = value; }
@Override
public final void run() { int value = this.value; Object target = this.target; switch(kind){case 0: {CarActivity this$0 = (CarActivity)target;Intrinsics.checkNotNullParameter(this$0, "this$0");this$0.onObdGridResized(value);return;}case 1: {
		// A failing lookup is logged to the crash log as a warning and passed on as null, so
		// RadioResultTask is posted in every case.
		ScreenService this$0 = (ScreenService)target;Intrinsics.checkNotNullParameter(this$0, "this$0");RadioLink tried;try{tried =RadioFinder.find();}catch(final Exception unused){CrashLog.instance.appendError(this$0,"WARN","radio with no phone: "+ unused);tried=null;}this$0.mainHandler.post(new RadioResultTask(value, this$0, tried));return;}default: {
        // Audio focus change: -3/-2 lost for a while, -1 lost, 1 gained
        AudioFocusManager focusManager = ((AudioFocusManager.AudioFocusListener)target).this$0;focusManager.getClass();
        if (value != -3 && value != -2) {
            if (value != -1) {
                if (value != 1) {
                    // Any other value is logged as a warning and changes no state.
                    Log.w("AudioFocusManager", "Unknown focus change type: " + value);
                } else {
                    // On gain the state is set to 2 before the player is told.
                    focusManager.setAudioFocusState(2);
                    ExoPlayerImpl.ComponentListener listener = focusManager.playerControl;
                    if (listener != null) {
                        ExoPlayerImpl player = listener.this$0;
                        player.updatePlayWhenReady(1, 1, player.getPlayWhenReady());
                    }
                }
            } else {
                // On loss the player is told first, then focus is abandoned and the state is set to 1.
                ExoPlayerImpl.ComponentListener listener = focusManager.playerControl;
                if (listener != null) {
                    ExoPlayerImpl player = listener.this$0;
                    player.updatePlayWhenReady(-1, 2, player.getPlayWhenReady());
                }
                focusManager.abandonAudioFocusIfHeld();
                focusManager.setAudioFocusState(1);
            }
        } else {
            // -3 continues to the pause path only when attributes exist and their content type is 1;
            // otherwise it sets state 4 and leaves the player untouched. -2 always takes the pause
            // path.
            if (value != -2) {
                AudioAttributes attributes = focusManager.audioAttributes;
                if (attributes == null || attributes.contentType != 1) {
                    focusManager.setAudioFocusState(4);
                    return;
                }
            }
            ExoPlayerImpl.ComponentListener listener = focusManager.playerControl;
            if (listener != null) {
                ExoPlayerImpl player = listener.this$0;
                player.updatePlayWhenReady(0, 1, player.getPlayWhenReady());
            }
            focusManager.setAudioFocusState(3);
        }
        return;}}}
}
