/*
 * Answers a broadcast by starting ScreenService and then StartActivity. Each start sits in its own
 * try, so a failure in one does not block the other, and no exception leaves onReceive.
 */
package com.obtevan.kalaamscar.screen;

import intrinsics.NullChecks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import compat.ServiceStarter;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        NullChecks.checkParameter(context, "context");
        NullChecks.checkParameter(intent, "intent");

        try {
            Intent serviceIntent = new Intent(context, ScreenService.class);
            // From API 26 the foreground-service start path is used; older versions call
            // startService directly.
            if (Build.VERSION.SDK_INT >= 26) {
                ServiceStarter.startForegroundService(context, serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        } catch (Exception e) {
        }

        try {
            Intent activityIntent = new Intent(context, StartActivity.class);
            // A receiver's context has no activity task, so the new-task flag is added.
            context.startActivity(activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
        }

    }
}
