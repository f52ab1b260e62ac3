/*
 * Stand-in for androidx.media3.common.Player (not served by any registry here): called members
 * only. A plain stand-in for a media engine: the players behind this interface keep their state
 * (items, current item, play-when-ready, position, volume, repeat mode) and tell their listeners of
 * every change, but decode no audio.
 */
package androidx.media3.common;

import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * The constants carry media3's values. Listener here has only the single change callbacks. It
 * lacks media3's onEvents, which receives the player and the set of events after each batch of
 * changes, so code that relies on that batch call is never reached with this stub.
 */
public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int REPEAT_MODE_OFF = 0;
    int REPEAT_MODE_ONE = 1;
    int REPEAT_MODE_ALL = 2;

    int PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1;
    int PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS = 2;

    int MEDIA_ITEM_TRANSITION_REASON_REPEAT = 0;
    int MEDIA_ITEM_TRANSITION_REASON_AUTO = 1;
    int MEDIA_ITEM_TRANSITION_REASON_SEEK = 2;
    int MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED = 3;

    int TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED = 0;

    int COMMAND_PLAY_PAUSE = 1;
    int COMMAND_PREPARE = 2;
    int COMMAND_STOP = 3;
    int COMMAND_SEEK_TO_DEFAULT_POSITION = 4;
    int COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM = 5;
    int COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM = 6;
    int COMMAND_SEEK_TO_PREVIOUS = 7;
    int COMMAND_SEEK_TO_NEXT_MEDIA_ITEM = 8;
    int COMMAND_SEEK_TO_NEXT = 9;
    int COMMAND_SEEK_TO_MEDIA_ITEM = 10;
    int COMMAND_SET_REPEAT_MODE = 15;
    int COMMAND_GET_CURRENT_MEDIA_ITEM = 16;
    int COMMAND_GET_TIMELINE = 17;
    int COMMAND_CHANGE_MEDIA_ITEMS = 20;
    int COMMAND_GET_VOLUME = 22;
    int COMMAND_SET_VOLUME = 24;

    /** Told of the player's changes, on the player's application thread. */
    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {
        }

        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        }

        default void onIsPlayingChanged(boolean isPlaying) {
        }

        default void onPlayerError(PlaybackException error) {
        }

        default void onMediaItemTransition(MediaItem mediaItem, int reason) {
        }

        default void onTimelineChanged(Timeline timeline, int reason) {
        }

        default void onVolumeChanged(float volume) {
        }

        default void onRepeatModeChanged(int repeatMode) {
        }
    }

    /** A set of COMMAND_* values. */
    final class Commands {
        public static final Commands EMPTY = new Builder().build();

        private final int[] commands;

        private Commands(TreeSet<Integer> set) {
            commands = new int[set.size()];
            int i = 0;
            for (int command : set) {
                commands[i++] = command;
            }
        }

        public boolean contains(int command) {
            return Arrays.binarySearch(commands, command) >= 0;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Commands && Arrays.equals(commands, ((Commands) other).commands);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(commands);
        }

        @Override
        public String toString() {
            return "Commands" + Arrays.toString(commands);
        }

        public static final class Builder {
            private final TreeSet<Integer> set = new TreeSet<>();

            public Builder() {
            }

            public Builder add(int command) {
                set.add(command);
                return this;
            }

            public Builder addAll(int... commands) {
                for (int command : commands) {
                    set.add(command);
                }
                return this;
            }

            public Builder addAll(Commands commands) {
                for (int command : commands.commands) {
                    set.add(command);
                }
                return this;
            }

            public Commands build() {
                return new Commands(new TreeSet<>(set));
            }
        }
    }

    Looper getApplicationLooper();

    void addListener(Listener listener);

    void removeListener(Listener listener);

    Commands getAvailableCommands();

    boolean isCommandAvailable(int command);

    void setMediaItem(MediaItem mediaItem);

    void setMediaItem(MediaItem mediaItem, long startPositionMs);

    void setMediaItems(List<MediaItem> mediaItems);

    void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs);

    void addMediaItem(MediaItem mediaItem);

    void addMediaItems(List<MediaItem> mediaItems);

    void addMediaItems(int index, List<MediaItem> mediaItems);

    void clearMediaItems();

    int getMediaItemCount();

    MediaItem getMediaItemAt(int index);

    /** Null when the player has no items. */
    MediaItem getCurrentMediaItem();

    int getCurrentMediaItemIndex();

    Timeline getCurrentTimeline();

    void prepare();

    void play();

    void pause();

    void stop();

    void release();

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    boolean isPlaying();

    int getPlaybackState();

    /** The error that moved the player to STATE_IDLE, or null. */
    PlaybackException getPlayerError();

    void seekTo(long positionMs);

    void seekTo(int mediaItemIndex, long positionMs);

    void seekToNext();

    void seekToPrevious();

    void seekToNextMediaItem();

    void seekToPreviousMediaItem();

    boolean hasNextMediaItem();

    boolean hasPreviousMediaItem();

    long getCurrentPosition();

    /** C.TIME_UNSET while the current item's length is not known. */
    long getDuration();

    void setVolume(float volume);

    float getVolume();

    void setRepeatMode(int repeatMode);

    int getRepeatMode();
}
