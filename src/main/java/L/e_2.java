/*
 * media3's BasePlayer and ForwardingPlayer in one class: the app casts its player to this class
 * and calls it by the short names, and ServiceCallbacks extends it as a forwarding player (kind 2,
 * wrapping b). It hands every call on to the media3 player
 * (androidx.media3.exoplayer.ExoPlayerImpl in stubs/): q = setPlayWhenReady, O = getPlayWhenReady,
 * b() = prepare, f = stop, e = pause, l = play, Q = clearMediaItems, y = setMediaItem(item, ms),
 * S0 = seekTo(index, ms, repeating), J0 = getCurrentMediaItemIndex, H0 = getCurrentPosition,
 * i = getPlaybackState, l0 = isPlaying, W = getCurrentTimeline, Y = seekToNext,
 * q0 = seekToNextMediaItem, C0 = seekToPrevious, D0 = seekToPreviousMediaItem,
 * I = getAvailableCommands.
 */
package L;

import android.content.Context;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.ExoPlayerImpl;
import androidx.media3.exoplayer.source.MediaSource;

import java.util.List;


import l.X_2;
import l.b0;

public class e_2 extends ExoPlayerImpl implements b0 {
    /** 2: forwards to b; otherwise this is the player itself. */
    public final int a;
    /** The wrapped player while a == 2, else null. */
    public final ExoPlayer b;

    /** The player itself. */
    protected e_2(Context context, MediaSource.Factory mediaSourceFactory) {
        super(context, null, mediaSourceFactory);
        this.a = 0;
        this.b = null;
    }

    /** kind 2: a forwarding player around wrapped. */
    public e_2(int kind, ExoPlayer wrapped) {
        super(null, wrapped.getApplicationLooper(), null);
        this.a = kind;
        this.b = kind == 2 ? wrapped : null;
    }

    // ---- short names the app calls ----

    public void q(boolean playWhenReady) {
        setPlayWhenReady(playWhenReady);
    }

    public boolean O() {
        return getPlayWhenReady();
    }

    public void b() {
        prepare();
    }

    public void Q() {
        clearMediaItems();
    }

    public void y(MediaItem mediaItem, long startPositionMs) {
        setMediaItem(mediaItem, startPositionMs);
    }

    public void S0(int mediaItemIndex, long positionMs, boolean isRepeatingCurrentItem) {
        seekTo(mediaItemIndex, positionMs, isRepeatingCurrentItem);
    }

    public int J0() {
        return getCurrentMediaItemIndex();
    }

    public long H0() {
        return getCurrentPosition();
    }

    public int i() {
        return getPlaybackState();
    }

    public boolean l0() {
        return isPlaying();
    }

    public Timeline W() {
        return getCurrentTimeline();
    }

    // ---- short names a forwarding subclass overrides; the long names go through them ----

    public void l() {
        if (b != null) {
            b.play();
        } else {
            super.play();
        }
    }

    public void e() {
        if (b != null) {
            b.pause();
        } else {
            super.pause();
        }
    }

    public void f() {
        if (b != null) {
            b.stop();
        } else {
            super.stop();
        }
    }

    public void Y() {
        if (b != null) {
            b.seekToNext();
        } else {
            super.seekToNext();
        }
    }

    public void q0() {
        if (b != null) {
            b.seekToNextMediaItem();
        } else {
            super.seekToNextMediaItem();
        }
    }

    public void C0() {
        if (b != null) {
            b.seekToPrevious();
        } else {
            super.seekToPrevious();
        }
    }

    public void D0() {
        if (b != null) {
            b.seekToPreviousMediaItem();
        } else {
            super.seekToPreviousMediaItem();
        }
    }

    @Override
    public X_2 I() {
        return new X_2(b != null ? b.getAvailableCommands() : super.getAvailableCommands());
    }

    @Override
    public final void play() {
        l();
    }

    @Override
    public final void pause() {
        e();
    }

    @Override
    public final void stop() {
        f();
    }

    @Override
    public final void seekToNext() {
        Y();
    }

    @Override
    public final void seekToNextMediaItem() {
        q0();
    }

    @Override
    public final void seekToPrevious() {
        C0();
    }

    @Override
    public final void seekToPreviousMediaItem() {
        D0();
    }

    @Override
    public final Commands getAvailableCommands() {
        return I().a;
    }

    @Override
    public boolean isCommandAvailable(int command) {
        return getAvailableCommands().contains(command);
    }

    // ---- everything else: forwarded while a == 2 ----

    @Override
    public Looper getApplicationLooper() {
        return b != null ? b.getApplicationLooper() : super.getApplicationLooper();
    }

    @Override
    public void addListener(Listener listener) {
        if (b != null) {
            b.addListener(listener);
        } else {
            super.addListener(listener);
        }
    }

    @Override
    public void removeListener(Listener listener) {
        if (b != null) {
            b.removeListener(listener);
        } else {
            super.removeListener(listener);
        }
    }

    @Override
    public void setMediaItem(MediaItem mediaItem) {
        if (b != null) {
            b.setMediaItem(mediaItem);
        } else {
            super.setMediaItem(mediaItem);
        }
    }

    @Override
    public void setMediaItem(MediaItem mediaItem, long startPositionMs) {
        if (b != null) {
            b.setMediaItem(mediaItem, startPositionMs);
        } else {
            super.setMediaItem(mediaItem, startPositionMs);
        }
    }

    @Override
    public void setMediaItems(List<MediaItem> mediaItems) {
        if (b != null) {
            b.setMediaItems(mediaItems);
        } else {
            super.setMediaItems(mediaItems);
        }
    }

    @Override
    public void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
        if (b != null) {
            b.setMediaItems(mediaItems, startIndex, startPositionMs);
        } else {
            super.setMediaItems(mediaItems, startIndex, startPositionMs);
        }
    }

    @Override
    public void addMediaItem(MediaItem mediaItem) {
        if (b != null) {
            b.addMediaItem(mediaItem);
        } else {
            super.addMediaItem(mediaItem);
        }
    }

    @Override
    public void addMediaItems(List<MediaItem> mediaItems) {
        if (b != null) {
            b.addMediaItems(mediaItems);
        } else {
            super.addMediaItems(mediaItems);
        }
    }

    @Override
    public void addMediaItems(int index, List<MediaItem> mediaItems) {
        if (b != null) {
            b.addMediaItems(index, mediaItems);
        } else {
            super.addMediaItems(index, mediaItems);
        }
    }

    @Override
    public void clearMediaItems() {
        if (b != null) {
            b.clearMediaItems();
        } else {
            super.clearMediaItems();
        }
    }

    @Override
    public int getMediaItemCount() {
        return b != null ? b.getMediaItemCount() : super.getMediaItemCount();
    }

    @Override
    public MediaItem getMediaItemAt(int index) {
        return b != null ? b.getMediaItemAt(index) : super.getMediaItemAt(index);
    }

    @Override
    public MediaItem getCurrentMediaItem() {
        return b != null ? b.getCurrentMediaItem() : super.getCurrentMediaItem();
    }

    @Override
    public int getCurrentMediaItemIndex() {
        return b != null ? b.getCurrentMediaItemIndex() : super.getCurrentMediaItemIndex();
    }

    @Override
    public Timeline getCurrentTimeline() {
        return b != null ? b.getCurrentTimeline() : super.getCurrentTimeline();
    }

    @Override
    public void prepare() {
        if (b != null) {
            b.prepare();
        } else {
            super.prepare();
        }
    }

    @Override
    public void release() {
        if (b != null) {
            b.release();
        } else {
            super.release();
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (b != null) {
            b.setPlayWhenReady(playWhenReady);
        } else {
            super.setPlayWhenReady(playWhenReady);
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return b != null ? b.getPlayWhenReady() : super.getPlayWhenReady();
    }

    @Override
    public boolean isPlaying() {
        return b != null ? b.isPlaying() : super.isPlaying();
    }

    @Override
    public int getPlaybackState() {
        return b != null ? b.getPlaybackState() : super.getPlaybackState();
    }

    @Override
    public PlaybackException getPlayerError() {
        return b != null ? b.getPlayerError() : super.getPlayerError();
    }

    @Override
    public void seekTo(long positionMs) {
        if (b != null) {
            b.seekTo(positionMs);
        } else {
            super.seekTo(positionMs);
        }
    }

    @Override
    public void seekTo(int mediaItemIndex, long positionMs) {
        if (b != null) {
            b.seekTo(mediaItemIndex, positionMs);
        } else {
            super.seekTo(mediaItemIndex, positionMs);
        }
    }

    @Override
    public void seekTo(int mediaItemIndex, long positionMs, boolean isRepeatingCurrentItem) {
        if (b != null) {
            b.seekTo(mediaItemIndex, positionMs);
        } else {
            super.seekTo(mediaItemIndex, positionMs, isRepeatingCurrentItem);
        }
    }

    @Override
    public boolean hasNextMediaItem() {
        return b != null ? b.hasNextMediaItem() : super.hasNextMediaItem();
    }

    @Override
    public boolean hasPreviousMediaItem() {
        return b != null ? b.hasPreviousMediaItem() : super.hasPreviousMediaItem();
    }

    @Override
    public long getCurrentPosition() {
        return b != null ? b.getCurrentPosition() : super.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return b != null ? b.getDuration() : super.getDuration();
    }

    @Override
    public void setVolume(float volume) {
        if (b != null) {
            b.setVolume(volume);
        } else {
            super.setVolume(volume);
        }
    }

    @Override
    public float getVolume() {
        return b != null ? b.getVolume() : super.getVolume();
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        if (b != null) {
            b.setRepeatMode(repeatMode);
        } else {
            super.setRepeatMode(repeatMode);
        }
    }

    @Override
    public int getRepeatMode() {
        return b != null ? b.getRepeatMode() : super.getRepeatMode();
    }

    @Override
    public int getAudioSessionId() {
        return b != null ? b.getAudioSessionId() : super.getAudioSessionId();
    }

    @Override
    public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
        if (b != null) {
            b.setAudioAttributes(audioAttributes, handleAudioFocus);
        } else {
            super.setAudioAttributes(audioAttributes, handleAudioFocus);
        }
    }
}
