/*
 * An application-wide lifecycle hook. After each activity's onCreate, it installs
 * InsetsPaddingListener on the activity's content view and requests a new insets dispatch. Every
 * other callback only checks its arguments for null.
 */
package app.car.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

import app.lang.Checks;

public final class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityCreated(Activity activity, Bundle bundle) {
        Checks.checkParameter(activity, "activity");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityDestroyed(Activity activity) {
        Checks.checkParameter(activity, "activity");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityPaused(Activity activity) {
        Checks.checkParameter(activity, "activity");
    }

    /**
     * This runs after the activity's own onCreate. A view holds only one insets listener, so this
     * one replaces any the activity set on its content view during onCreate.
     */
    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityPostCreated(Activity activity, Bundle bundle) {
        Checks.checkParameter(activity, "activity");
        // Any exception while attaching the listener is swallowed. A failure leaves the activity
        // without padding instead of crashing its creation.
        try {
            View content = activity.findViewById(android.R.id.content);
            // findViewById can return null; in that case nothing is attached.
            if (content != null) {
                content.setOnApplyWindowInsetsListener(new InsetsPaddingListener());
                // Requesting an insets pass applies the padding now instead of waiting for the
                // next insets change.
                content.requestApplyInsets();
            }
        } catch (Exception unused) {
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityResumed(Activity activity) {
        Checks.checkParameter(activity, "activity");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        Checks.checkParameter(activity, "activity");
        Checks.checkParameter(bundle, "outState");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityStarted(Activity activity) {
        Checks.checkParameter(activity, "activity");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityStopped(Activity activity) {
        Checks.checkParameter(activity, "activity");
    }
}
