/*
 * A session task that wraps one MediaEntry into a single-item list and asks the session to add it
 * for the given controller state, returning addMediaItems' result.
 */
package app.car.internal;

import collect.ItemLists;
import media.MediaEntry;

public final class ItemTask implements SessionTask {
    public final int kind;
    public final MediaEntry item;

    public ItemTask(int kind, MediaEntry item) {
        this.kind = kind;
        this.item = item;
    }

    @Override // app.car.internal.SessionTask
    public final Object execute(Session session, SessionState sessionState, int sequence) {
        return session.addMediaItems(sessionState, ItemLists.of(this.item));
    }
}
