/*
 * Removes one controller from a session that is reachable only through a weak reference held by
 * the ControllerRegistry.
 */
package app.car.internal;

import java.lang.ref.WeakReference;

import com.google.common.util.concurrent.ListenableFuture;

import controllers.ControllerRegistry;
import media.CommandSet;

public final class WeakSessionCallable implements FutureSupplier {
    public final ControllerRegistry holder;
    public final SessionState session;

    public WeakSessionCallable(ControllerRegistry registry, SessionState sessionState, CommandSet commands) {
        this.holder = registry;
        this.session = sessionState;
    }

    @Override // app.car.internal.FutureSupplier
    public final ListenableFuture run() {
        // If the session has already been collected, nothing is removed, but the same future is
        // still returned, so callers always get a result.
        Session session = (Session) ((WeakReference) this.holder.sessionReference).get();
        if (session != null) {
            session.removeController(this.session);
        }
        return com.google.common.util.concurrent.v_2.h;
    }
}
