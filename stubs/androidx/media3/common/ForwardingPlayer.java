/*
 * Stand-in for androidx.media3.common.ForwardingPlayer (not served by any registry here): called
 * members only. Part of a plain stand-in for the media3 player (no audio is decoded): every call
 * goes to the wrapped player unless a subclass overrides it.
 */
package androidx.media3.common;

import android.os.Looper;

import java.util.List;

/**
 * Passes each call straight to the wrapped player, as media3's ForwardingPlayer does, apart from
 * how listeners and isCommandAvailable are handled.
 */
public class ForwardingPlayer implements Player {
    private final Player player;

    public ForwardingPlayer(Player player) {
        this.player = player;
    }

    @Override
    public Looper getApplicationLooper() {
        return player.getApplicationLooper();
    }

    @Override
    public void addListener(Listener listener) {
        // The listener is registered on the wrapped player as it is. Media3 instead wraps it, so
        // that callbacks naming a player name this forwarding player. removeListener here likewise
        // passes the listener on unwrapped.
        player.addListener(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        player.removeListener(listener);
    }

    @Override
    public Commands getAvailableCommands() {
        return player.getAvailableCommands();
    }

    /** Asks this player's own getAvailableCommands(), so an override there counts. */
    @Override
    public boolean isCommandAvailable(int command) {
        // In media3 this method forwards to the wrapped player's isCommandAvailable, so there an
        // override of getAvailableCommands alone does not change the answer.
        return getAvailableCommands().contains(command);
    }

    @Override
    public void setMediaItem(MediaItem mediaItem) {
        player.setMediaItem(mediaItem);
    }

    @Override
    public void setMediaItem(MediaItem mediaItem, long startPositionMs) {
        player.setMediaItem(mediaItem, startPositionMs);
    }

    @Override
    public void setMediaItems(List<MediaItem> mediaItems) {
        player.setMediaItems(mediaItems);
    }

    @Override
    public void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
        player.setMediaItems(mediaItems, startIndex, startPositionMs);
    }

    @Override
    public void addMediaItem(MediaItem mediaItem) {
        player.addMediaItem(mediaItem);
    }

    @Override
    public void addMediaItems(List<MediaItem> mediaItems) {
        player.addMediaItems(mediaItems);
    }

    @Override
    public void addMediaItems(int index, List<MediaItem> mediaItems) {
        player.addMediaItems(index, mediaItems);
    }

    @Override
    public void clearMediaItems() {
        player.clearMediaItems();
    }

    @Override
    public int getMediaItemCount() {
        return player.getMediaItemCount();
    }

    @Override
    public MediaItem getMediaItemAt(int index) {
        return player.getMediaItemAt(index);
    }

    @Override
    public MediaItem getCurrentMediaItem() {
        return player.getCurrentMediaItem();
    }

    @Override
    public int getCurrentMediaItemIndex() {
        return player.getCurrentMediaItemIndex();
    }

    @Override
    public Timeline getCurrentTimeline() {
        return player.getCurrentTimeline();
    }

    @Override
    public void prepare() {
        player.prepare();
    }

    @Override
    public void play() {
        player.play();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void stop() {
        player.stop();
    }

    @Override
    public void release() {
        player.release();
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    @Override
    public boolean getPlayWhenReady() {
        return player.getPlayWhenReady();
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public int getPlaybackState() {
        return player.getPlaybackState();
    }

    @Override
    public PlaybackException getPlayerError() {
        return player.getPlayerError();
    }

    @Override
    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    @Override
    public void seekTo(int mediaItemIndex, long positionMs) {
        player.seekTo(mediaItemIndex, positionMs);
    }

    @Override
    public void seekToNext() {
        player.seekToNext();
    }

    @Override
    public void seekToPrevious() {
        player.seekToPrevious();
    }

    @Override
    public void seekToNextMediaItem() {
        player.seekToNextMediaItem();
    }

    @Override
    public void seekToPreviousMediaItem() {
        player.seekToPreviousMediaItem();
    }

    @Override
    public boolean hasNextMediaItem() {
        return player.hasNextMediaItem();
    }

    @Override
    public boolean hasPreviousMediaItem() {
        return player.hasPreviousMediaItem();
    }

    @Override
    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return player.getDuration();
    }

    @Override
    public void setVolume(float volume) {
        player.setVolume(volume);
    }

    @Override
    public float getVolume() {
        return player.getVolume();
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        player.setRepeatMode(repeatMode);
    }

    @Override
    public int getRepeatMode() {
        return player.getRepeatMode();
    }
}
