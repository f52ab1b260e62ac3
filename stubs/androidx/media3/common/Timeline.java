/*
 * Stand-in for androidx.media3.common.Timeline (not served by any registry here): called members
 * only. Part of a plain stand-in for the media3 player: here a timeline is the player's list of
 * items, one window each.
 */
package androidx.media3.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Timeline {
    public static final Timeline EMPTY = new Timeline(Collections.<MediaItem>emptyList());

    private final List<MediaItem> windows;

    protected Timeline(List<MediaItem> items) {
        this.windows = Collections.unmodifiableList(new ArrayList<>(items));
    }

    /** A timeline with one window per item, in order. */
    public static Timeline of(List<MediaItem> items) {
        return items.isEmpty() ? EMPTY : new Timeline(items);
    }

    public int getWindowCount() {
        return windows.size();
    }

    public boolean isEmpty() {
        return windows.isEmpty();
    }

    /** The item shown in window index (stand-in accessor). */
    public MediaItem getMediaItem(int index) {
        return windows.get(index);
    }
}
