/*
 * A session task that asks the session to add a fixed ItemList of media items for the given
 * controller state. It ignores kind and sequence and returns whatever addMediaItems returns.
 */
package app.car.internal;

import collect.ItemList;

public final class SourceTask implements SessionTask {
    public final int kind;
    public final ItemList source;

    public SourceTask(int kind, ItemList source) {
        this.kind = kind;
        this.source = source;
    }

    @Override // app.car.internal.SessionTask
    public final Object execute(Session session, SessionState sessionState, int sequence) {
        return session.addMediaItems(sessionState, this.source);
    }
}
