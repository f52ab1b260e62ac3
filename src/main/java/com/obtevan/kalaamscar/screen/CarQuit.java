/*
 * On a broadcast, stops ScreenService and then runs CarQuitTask on the main thread one second
 * later.
 */
package com.obtevan.kalaamscar.screen;

import intrinsics.NullChecks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import carapp.CarQuitTask;

public final class CarQuit extends BroadcastReceiver {
    public static final int main;

    static {
        main = 0;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        NullChecks.checkParameter(context, "context");
        NullChecks.checkParameter(intent, "intent");

        // The application context is used for both the stop and the intent, rather than the
        // receiver's own context.
        Context applicationContext = context.getApplicationContext();

        // A failure to stop is swallowed, so the delayed task is still posted.
        try {
            Intent serviceIntent = new Intent(applicationContext, ScreenService.class);
            applicationContext.stopService(serviceIntent);
        } catch (Exception e) {
        }

        (new Handler(Looper.getMainLooper())).postDelayed(new CarQuitTask(), 1000L);
    }
}
