/*
 * Hands a media button broadcast receiver component to the platform MediaSession held inside the
 * compat session's implementation.
 */
package app.car.internal;

import android.content.ComponentName;
import android.media.session.MediaSession;

import compat.CompatSession;

public abstract class MediaSessionHelper {
    public static void setMediaButtonReceiver(CompatSession compatSession, ComponentName mediaButtonEventReceiver) {
        final MediaSession session = compatSession.impl.session;
        session.setMediaButtonBroadcastReceiver(mediaButtonEventReceiver);
    }
}
