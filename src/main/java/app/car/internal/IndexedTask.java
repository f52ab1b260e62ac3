/*
 * Applies list and single-item edits at one stored index. Each time it runs, it turns that index
 * into a controller position through the owning Dispatcher's resolveIndex. The index is resolved
 * again on every call, using the session state and controller passed in, rather than being cached.
 */
package app.car.internal;

import java.util.List;

import media.MediaEntry;

public final class IndexedTask implements ItemSender, ListSender {
    public final int kind;
    public final Dispatcher owner;
    public final int index;

    public IndexedTask(Dispatcher dispatcher, int index, int kind) {
        this.kind = kind;
        this.owner = dispatcher;
        this.index = index;
    }

    @Override // app.car.internal.ListSender
    public void sendList(Controller controller, SessionState sessionState, List list) {
        // Kind 2 is a replace. A one-element list goes to replaceItem at the resolved index. Any
        // other size replaces the span from index to index+1. For example, index 4 with three
        // items resolves positions 4 and 5 and puts the three items in that one slot. Other kinds
        // insert the list at the resolved index.
        switch (this.kind) {
            case 1:
                controller.addItems(this.owner.resolveIndex(sessionState, controller, this.index), list);
                return;
            case 2:
                this.owner.getClass();
                if (list.size() != 1) {
                    controller.replaceItems(this.owner.resolveIndex(sessionState, controller, this.index), this.owner.resolveIndex(sessionState, controller, this.index + 1), list);
                    return;
                } else {
                    controller.replaceItem(this.owner.resolveIndex(sessionState, controller, this.index), (MediaEntry) list.get(0));
                    return;
                }
            default:
                controller.addItems(this.owner.resolveIndex(sessionState, controller, this.index), list);
                return;
        }
    }

    @Override // app.car.internal.ItemSender
    public void sendOne(Controller controller, SessionState sessionState) {
        // Kind 0 removes the item at the resolved position; every other kind seeks to it.
        switch (this.kind) {
            case 0:
                controller.removeItem(this.owner.resolveIndex(sessionState, controller, this.index));
                return;
            default:
                controller.seekToItem(this.owner.resolveIndex(sessionState, controller, this.index));
                return;
        }
    }
}
