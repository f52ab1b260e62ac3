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
    public final ControllerRegistry registry;
    public final SessionState sessionState;

    public WeakSessionCallable(ControllerRegistry registry, SessionState sessionState, CommandSet commands) {
        this.registry = registry;
        this.sessionState = sessionState;
    }

    @Override // app.car.internal.FutureSupplier
    public final ListenableFuture run() {
        // If the session has already been collected, nothing is removed, but the same future is
        // still returned, so callers always get a result.
        Session session = (Session) ((WeakReference) this.registry.sessionReference).get();
        if (session != null) {
            session.removeController(this.sessionState);
        }
        return com.google.common.util.concurrent.v_2.h;
    }
}
