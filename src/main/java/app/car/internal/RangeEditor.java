/*
 * Edits a player's items over a stored index range, turning each end into a player index through
 * the source's resolveIndex for the given client, then either replacing that range with new items
 * or removing it.
 */
package app.car.internal;

import java.util.List;

public final class RangeEditor implements InsertItemsTask, RemoveItemsTask {
    public final SessionStub source;
    public final int startIndex;
    public final int endIndex;

    public RangeEditor(final SessionStub source, final int startIndex, final int endIndex) {
        this.source = source;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    @Override
    public void insertItems(final PlayerAdapter player, final ClientInfo client, final List items) {
        // Both ends are resolved separately against the same client and player before the
        // replacement.
        player.replaceItems(this.source.resolveIndex(client, player, this.startIndex), this.source.resolveIndex(client, player, this.endIndex), items);
    }

    @Override
    public void removeItems(final PlayerAdapter player, final ClientInfo client) {
        player.removeItems(this.source.resolveIndex(client, player, this.startIndex), this.source.resolveIndex(client, player, this.endIndex));
    }
}
