/*
 * Stand-in for androidx.media3.common.BasePlayer (not served by any registry here): called members
 * only. Part of a plain stand-in for the media3 player (no audio is decoded): it builds the
 * convenience calls of Player on the few that a player implements.
 */
package androidx.media3.common;

import java.util.Collections;
import java.util.List;

public abstract class BasePlayer implements Player {

    protected BasePlayer() {
    }

    /**
     * Moves to mediaItemIndex at positionMs. isRepeatingCurrentItem marks a seek back to the start
     * of the same item done by a repeat; it is reported as such to listeners.
     */
    public abstract void seekTo(int mediaItemIndex, long positionMs, boolean isRepeatingCurrentItem);

    @Override
    public void seekTo(long positionMs) {
        seekTo(getCurrentMediaItemIndex(), positionMs, false);
    }

    @Override
    public void seekTo(int mediaItemIndex, long positionMs) {
        seekTo(mediaItemIndex, positionMs, false);
    }

    @Override
    public void play() {
        setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        setPlayWhenReady(false);
    }

    @Override
    public void setMediaItem(MediaItem mediaItem) {
        setMediaItems(Collections.singletonList(mediaItem));
    }

    @Override
    public void setMediaItem(MediaItem mediaItem, long startPositionMs) {
        setMediaItems(Collections.singletonList(mediaItem), 0, startPositionMs);
    }

    @Override
    public void setMediaItems(List<MediaItem> mediaItems) {
        setMediaItems(mediaItems, 0, 0);
    }

    @Override
    public void addMediaItem(MediaItem mediaItem) {
        addMediaItems(Collections.singletonList(mediaItem));
    }

    @Override
    public void addMediaItems(List<MediaItem> mediaItems) {
        addMediaItems(getMediaItemCount(), mediaItems);
    }

    @Override
    public int getMediaItemCount() {
        return getCurrentTimeline().getWindowCount();
    }

    @Override
    public MediaItem getMediaItemAt(int index) {
        return getCurrentTimeline().getMediaItem(index);
    }

    @Override
    public MediaItem getCurrentMediaItem() {
        Timeline timeline = getCurrentTimeline();
        int index = getCurrentMediaItemIndex();
        return index >= 0 && index < timeline.getWindowCount() ? timeline.getMediaItem(index) : null;
    }

    @Override
    public boolean isCommandAvailable(int command) {
        return getAvailableCommands().contains(command);
    }

    @Override
    public boolean isPlaying() {
        return getPlaybackState() == STATE_READY && getPlayWhenReady();
    }

    @Override
    public boolean hasNextMediaItem() {
        return nextIndex() != C.INDEX_UNSET;
    }

    @Override
    public boolean hasPreviousMediaItem() {
        return previousIndex() != C.INDEX_UNSET;
    }

    @Override
    public void seekToNextMediaItem() {
        int next = nextIndex();
        if (next != C.INDEX_UNSET) {
            seekTo(next, 0, false);
        }
    }

    @Override
    public void seekToPreviousMediaItem() {
        int previous = previousIndex();
        if (previous != C.INDEX_UNSET) {
            seekTo(previous, 0, false);
        }
    }

    /** Next item, or the start of the current one when it is the last (and repeat is off). */
    @Override
    public void seekToNext() {
        if (getCurrentTimeline().isEmpty()) {
            return;
        }
        if (hasNextMediaItem()) {
            seekToNextMediaItem();
        }
    }

    /** The previous item within the first 3 s of an item, otherwise the start of this one. */
    @Override
    public void seekToPrevious() {
        if (getCurrentTimeline().isEmpty()) {
            return;
        }
        if (hasPreviousMediaItem() && getCurrentPosition() <= 3000) {
            seekToPreviousMediaItem();
        } else {
            seekTo(getCurrentMediaItemIndex(), 0, false);
        }
    }

    private int nextIndex() {
        int count = getCurrentTimeline().getWindowCount();
        int index = getCurrentMediaItemIndex();
        if (count == 0) {
            return C.INDEX_UNSET;
        }
        if (index + 1 < count) {
            return index + 1;
        }
        return getRepeatMode() == REPEAT_MODE_ALL ? 0 : C.INDEX_UNSET;
    }

    private int previousIndex() {
        int count = getCurrentTimeline().getWindowCount();
        int index = getCurrentMediaItemIndex();
        if (count == 0) {
            return C.INDEX_UNSET;
        }
        if (index > 0) {
            return index - 1;
        }
        return getRepeatMode() == REPEAT_MODE_ALL ? count - 1 : C.INDEX_UNSET;
    }
}
