/*
 * Stand-in for androidx.media3.exoplayer.ExoPlayerImpl (not served by any registry here): called
 * members only. A plain stand-in for a media engine: it decodes no audio. It keeps the real player
 * state (items, current item, play-when-ready, playback state, position, volume, repeat mode,
 * audio focus) and calls its listeners on the application thread whenever that state changes.
 *
 * What stands for decoding: prepare() (or a change of item) moves to STATE_BUFFERING and checks the
 * item's source on a background thread. An http(s) URL must answer (the headers of the
 * DefaultHttpDataSource.Factory given to the constructor are sent) with a status below 400 and a type
 * that is not text/HTML/JSON; a file: URI must name an existing file; a content: URI must open.
 * Then the player is STATE_READY (or STATE_IDLE with a PlaybackException). The position runs with
 * SystemClock.elapsedRealtime() while playing. An item's length is known only when its server sends
 * an X-Content-Duration header (seconds); then the item ends, the next one starts (or the repeat
 * mode applies) and after the last one the player is STATE_ENDED. Other items (live streams) play
 * until told otherwise. Tests that use the main looper paused must let it run (idle) for the
 * BUFFERING -> READY step.
 */
package androidx.media3.exoplayer;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.BasePlayer;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Timeline;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps all player state in fields and runs every public call on the calling thread. Each change
 * takes a snapshot before it, and dispatch then tells the listeners the difference and re-arms the
 * item-end timer. Media3 instead keeps its state with a separate playback thread that reads and
 * decodes the sources. Here, loading is only a source check on a fresh daemon thread. Its result
 * is posted back to the application looper and dropped if loadGeneration has moved on in the
 * meantime.
 */
public class ExoPlayerImpl extends BasePlayer implements ExoPlayer {

    /** Carries the requests of the player's helpers (audio focus) to the player. */
    public static class ComponentListener {
        public final ExoPlayerImpl this$0;

        public ComponentListener(ExoPlayerImpl player) {
            this.this$0 = player;
        }

        /** Audio focus says: play (1), wait for focus (0) or do not play (-1). */
        public void executePlayerCommand(int playerCommand) {
            this$0.updatePlayWhenReady(playerCommand,
                    playerCommand == AudioFocusManager.PLAYER_COMMAND_DO_NOT_PLAY
                            ? PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS
                            : PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST,
                    this$0.getPlayWhenReady());
        }

        /** Ducking: the output level is multiplied by this (no listener is told). */
        public void setVolumeMultiplier(float volumeMultiplier) {
            this$0.volumeMultiplier = volumeMultiplier;
        }
    }

    private static final AtomicInteger NEXT_SESSION_ID = new AtomicInteger(4097);
    private static final int CONNECT_TIMEOUT_MS = 8000;

    private final Context context;
    private final Looper applicationLooper;
    private final Handler handler;
    private final MediaSource.Factory mediaSourceFactory;
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private final ArrayList<MediaItem> items = new ArrayList<>();
    private final Runnable itemEndCheck = this::onItemEnd;
    private final int audioSessionId;

    private Timeline timeline = Timeline.EMPTY;
    private int currentIndex;
    private boolean playWhenReady;
    /** 1 while play-when-ready is held back by a short loss of audio focus. */
    private int suppression;
    private int playbackState = STATE_IDLE;
    private PlaybackException playerError;
    private long positionMs;
    private long positionTakenAt = SystemClock.elapsedRealtime();
    private long durationMs = C.TIME_UNSET;
    private float volume = 1f;
    float volumeMultiplier = 1f;
    private int repeatMode = REPEAT_MODE_OFF;
    private int loadGeneration;
    private boolean released;
    private AudioFocusManager audioFocusManager;
    private ComponentListener componentListener;

    /**
     * context may be null (no audio focus, no content: URIs); applicationLooper null means the
     * calling thread's looper, or the main one; mediaSourceFactory may be null (no extra headers).
     */
    public ExoPlayerImpl(Context context, Looper applicationLooper, MediaSource.Factory mediaSourceFactory) {
        this.context = context;
        Looper looper = applicationLooper;
        if (looper == null) {
            looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        }
        this.applicationLooper = looper;
        this.handler = new Handler(looper);
        this.mediaSourceFactory = mediaSourceFactory;
        this.audioSessionId = newAudioSessionId(context);
    }

    private static int newAudioSessionId(Context context) {
        if (context != null) {
            try {
                AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                int id = manager == null ? 0 : manager.generateAudioSessionId();
                if (id > 0) {
                    return id;
                }
            } catch (Throwable ignored) {
                // No audio service here: use an id of our own.
            }
        }
        return NEXT_SESSION_ID.getAndIncrement();
    }

    // ---- things the app reaches by name ----

    /** Throws when called from another thread than the player's application thread. */
    public void verifyApplicationThread() {
        // Only the app calls this: no method of this stub checks the thread. Media3's
        // ExoPlayerImpl calls verifyApplicationThread at the start of its public methods, so
        // wrong-thread use that media3 reports goes unnoticed here.
        if (Looper.myLooper() != applicationLooper) {
            throw new IllegalStateException("Player is accessed on the wrong thread.\nCurrent thread: '"
                    + Thread.currentThread().getName() + "'\nExpected thread: '"
                    + applicationLooper.getThread().getName() + "'");
        }
    }

    @Override
    public int getAudioSessionId() {
        return audioSessionId;
    }

    /**
     * Sets play-when-ready as the audio focus allows: playerCommand 1 plays, 0 holds playback back
     * until focus returns (play-when-ready stays set), -1 clears play-when-ready. reason goes to
     * onPlayWhenReadyChanged.
     */
    public void updatePlayWhenReady(int playerCommand, int reason, boolean playWhenReady) {
        boolean wanted = playWhenReady && playerCommand != AudioFocusManager.PLAYER_COMMAND_DO_NOT_PLAY;
        int held = wanted && playerCommand == AudioFocusManager.PLAYER_COMMAND_WAIT_FOR_CALLBACK ? 1 : 0;
        if (wanted == this.playWhenReady && held == this.suppression) {
            return;
        }
        Snapshot before = snapshot();
        takePosition();
        boolean changed = wanted != this.playWhenReady;
        this.playWhenReady = wanted;
        this.suppression = held;
        dispatch(before, MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED, changed ? reason : -1);
    }

    // ---- Player ----

    @Override
    public Looper getApplicationLooper() {
        return applicationLooper;
    }

    @Override
    public void addListener(Listener listener) {
        if (listener != null && !released) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public Commands getAvailableCommands() {
        // Offers fewer commands than media3's ExoPlayer, which also lists, for example, seek back
        // and forward, speed and pitch, and shuffle mode. Here COMMAND_SEEK_TO_NEXT follows
        // hasNextMediaItem alone.
        Commands.Builder builder = new Commands.Builder().addAll(COMMAND_PLAY_PAUSE, COMMAND_PREPARE,
                COMMAND_STOP, COMMAND_SET_REPEAT_MODE, COMMAND_GET_CURRENT_MEDIA_ITEM, COMMAND_GET_TIMELINE,
                COMMAND_CHANGE_MEDIA_ITEMS, COMMAND_GET_VOLUME, COMMAND_SET_VOLUME, COMMAND_SEEK_TO_MEDIA_ITEM);
        if (!items.isEmpty()) {
            builder.addAll(COMMAND_SEEK_TO_DEFAULT_POSITION, COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM,
                    COMMAND_SEEK_TO_PREVIOUS);
        }
        if (hasPreviousMediaItem()) {
            builder.add(COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM);
        }
        if (hasNextMediaItem()) {
            builder.addAll(COMMAND_SEEK_TO_NEXT_MEDIA_ITEM, COMMAND_SEEK_TO_NEXT);
        }
        return builder.build();
    }

    @Override
    public void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
        Snapshot before = snapshot();
        items.clear();
        items.addAll(mediaItems);
        timeline = Timeline.of(items);
        // An out-of-range startIndex is clamped into the list here. For example, 5 with 3 items
        // plays index 2, whereas media3 throws IllegalSeekPositionException for a start index
        // beyond a non-empty list.
        currentIndex = items.isEmpty() ? 0 : Math.max(0, Math.min(startIndex, items.size() - 1));
        positionMs = Math.max(0, startPositionMs);
        positionTakenAt = SystemClock.elapsedRealtime();
        reloadIfPrepared();
        dispatch(before, MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED, -1);
    }

    @Override
    public void addMediaItems(int index, List<MediaItem> mediaItems) {
        if (mediaItems.isEmpty()) {
            return;
        }
        Snapshot before = snapshot();
        int at = Math.max(0, Math.min(index, items.size()));
        boolean wasEmpty = items.isEmpty();
        items.addAll(at, mediaItems);
        timeline = Timeline.of(items);
        if (wasEmpty) {
            currentIndex = 0;
            takePosition();
            positionMs = 0;
            if (playbackState == STATE_ENDED) {
                startLoading();
            }
        } else if (at <= currentIndex) {
            currentIndex += mediaItems.size();
        }
        dispatch(before, MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED, -1);
    }

    @Override
    public void clearMediaItems() {
        if (items.isEmpty()) {
            return;
        }
        Snapshot before = snapshot();
        items.clear();
        timeline = Timeline.EMPTY;
        currentIndex = 0;
        positionMs = 0;
        positionTakenAt = SystemClock.elapsedRealtime();
        reloadIfPrepared();
        dispatch(before, MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED, -1);
    }

    @Override
    public int getCurrentMediaItemIndex() {
        return currentIndex;
    }

    @Override
    public Timeline getCurrentTimeline() {
        return timeline;
    }

    @Override
    public void prepare() {
        if (playbackState != STATE_IDLE || released) {
            return;
        }
        Snapshot before = snapshot();
        playerError = null;
        if (items.isEmpty()) {
            playbackState = STATE_ENDED;
        } else {
            startLoading();
        }
        dispatch(before, MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED, -1);
    }

    /** Back to STATE_IDLE; the items and the position are kept. */
    @Override
    public void stop() {
        if (playbackState == STATE_IDLE && playerError == null) {
            return;
        }
        Snapshot before = snapshot();
        takePosition();
        loadGeneration++;
        playbackState = STATE_IDLE;
        playerError = null;
        if (audioFocusManager != null) {
            audioFocusManager.updateAudioFocus(playWhenReady, STATE_IDLE);
        }
        dispatch(before, MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED, -1);
    }

    @Override
    public void release() {
        if (released) {
            return;
        }
        takePosition();
        loadGeneration++;
        playbackState = STATE_IDLE;
        released = true;
        if (audioFocusManager != null) {
            audioFocusManager.release();
        }
        listeners.clear();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        int command = audioFocusManager == null
                ? AudioFocusManager.PLAYER_COMMAND_PLAY_WHEN_READY
                : audioFocusManager.updateAudioFocus(playWhenReady, playbackState);
        updatePlayWhenReady(command, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST, playWhenReady);
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public boolean isPlaying() {
        return playbackState == STATE_READY && playWhenReady && suppression == 0;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public PlaybackException getPlayerError() {
        return playerError;
    }

    @Override
    public void seekTo(int mediaItemIndex, long positionMs, boolean isRepeatingCurrentItem) {
        // A negative index is quietly ignored here, whereas media3 rejects it with
        // IllegalArgumentException.
        if (mediaItemIndex < 0 || mediaItemIndex >= items.size()) {
            return;
        }
        Snapshot before = snapshot();
        boolean sameItem = mediaItemIndex == currentIndex;
        currentIndex = mediaItemIndex;
        long target = Math.max(0, positionMs);
        if (sameItem && durationMs != C.TIME_UNSET) {
            target = Math.min(target, durationMs);
        }
        this.positionMs = target;
        positionTakenAt = SystemClock.elapsedRealtime();
        if (playbackState != STATE_IDLE && (!sameItem || playbackState == STATE_ENDED)) {
            startLoading();
        }
        dispatch(before, isRepeatingCurrentItem ? MEDIA_ITEM_TRANSITION_REASON_REPEAT : MEDIA_ITEM_TRANSITION_REASON_SEEK, -1);
    }

    @Override
    public long getCurrentPosition() {
        long position = positionMs;
        if (isPlaying()) {
            position += SystemClock.elapsedRealtime() - positionTakenAt;
        }
        if (durationMs != C.TIME_UNSET) {
            position = Math.min(position, durationMs);
        }
        return position;
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public void setVolume(float volume) {
        float clamped = Math.max(0f, Math.min(1f, volume));
        if (clamped == this.volume) {
            return;
        }
        this.volume = clamped;
        for (Listener listener : listeners) {
            listener.onVolumeChanged(clamped);
        }
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        if (repeatMode == this.repeatMode) {
            return;
        }
        this.repeatMode = repeatMode;
        for (Listener listener : listeners) {
            listener.onRepeatModeChanged(repeatMode);
        }
        scheduleItemEnd();
    }

    @Override
    public int getRepeatMode() {
        return repeatMode;
    }

    // ---- ExoPlayer ----

    @Override
    public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
        if (handleAudioFocus && context != null && audioFocusManager == null) {
            audioFocusManager = createAudioFocusManager(context, handler, componentListener());
        }
        if (audioFocusManager != null) {
            audioFocusManager.setAudioAttributes(handleAudioFocus ? audioAttributes : null);
            updatePlayWhenReady(audioFocusManager.updateAudioFocus(playWhenReady, playbackState),
                    PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST, playWhenReady);
        }
    }

    /** Subclasses may hand out their own kind of helper. */
    protected AudioFocusManager createAudioFocusManager(Context context, Handler handler, ComponentListener playerControl) {
        return new AudioFocusManager(context, handler, playerControl);
    }

    /** Subclasses may hand out their own kind of listener. */
    protected ComponentListener createComponentListener() {
        return new ComponentListener(this);
    }

    protected final ComponentListener componentListener() {
        if (componentListener == null) {
            componentListener = createComponentListener();
        }
        return componentListener;
    }

    // ---- state machinery ----

    private static final class Snapshot {
        int playbackState;
        boolean playWhenReady;
        boolean playing;
        Timeline timeline;
        MediaItem item;
        int index;
        PlaybackException error;
    }

    private Snapshot snapshot() {
        Snapshot s = new Snapshot();
        s.playbackState = playbackState;
        s.playWhenReady = playWhenReady;
        s.playing = isPlaying();
        s.timeline = timeline;
        s.item = getCurrentMediaItem();
        s.index = currentIndex;
        s.error = playerError;
        return s;
    }

    /** Tells the listeners what changed since before; playWhenReadyReason -1 = not changed. */
    private void dispatch(Snapshot before, int transitionReason, int playWhenReadyReason) {
        if (isPlaying() != before.playing) {
            // The position runs from here on, or stops here.
            long now = SystemClock.elapsedRealtime();
            if (!before.playing) {
                positionTakenAt = now;
            }
        }
        MediaItem item = getCurrentMediaItem();
        boolean itemChanged = item != before.item || (item != null && currentIndex != before.index)
                || transitionReason == MEDIA_ITEM_TRANSITION_REASON_REPEAT;
        for (Listener listener : listeners) {
            if (timeline != before.timeline) {
                listener.onTimelineChanged(timeline, TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED);
            }
            if (itemChanged) {
                listener.onMediaItemTransition(item, transitionReason);
            }
            if (playWhenReadyReason != -1) {
                listener.onPlayWhenReadyChanged(playWhenReady, playWhenReadyReason);
            }
            if (playbackState != before.playbackState) {
                listener.onPlaybackStateChanged(playbackState);
            }
            if (isPlaying() != before.playing) {
                listener.onIsPlayingChanged(isPlaying());
            }
            if (playerError != null && playerError != before.error) {
                listener.onPlayerError(playerError);
            }
        }
        scheduleItemEnd();
    }

    /** Fixes the running position, so that it can be changed or stopped. */
    private void takePosition() {
        positionMs = getCurrentPosition();
        positionTakenAt = SystemClock.elapsedRealtime();
    }

    private void reloadIfPrepared() {
        durationMs = C.TIME_UNSET;
        if (playbackState == STATE_IDLE) {
            return;
        }
        if (items.isEmpty()) {
            loadGeneration++;
            playbackState = STATE_ENDED;
        } else {
            startLoading();
        }
    }

    private void scheduleItemEnd() {
        handler.removeCallbacks(itemEndCheck);
        if (isPlaying() && durationMs != C.TIME_UNSET) {
            handler.postDelayed(itemEndCheck, Math.max(0, durationMs - getCurrentPosition()));
        }
    }

    private void onItemEnd() {
        if (!isPlaying() || durationMs == C.TIME_UNSET) {
            return;
        }
        if (getCurrentPosition() < durationMs) {
            scheduleItemEnd();
            return;
        }
        if (repeatMode == REPEAT_MODE_ONE) {
            seekTo(currentIndex, 0, true);
            return;
        }
        Snapshot before = snapshot();
        if (currentIndex + 1 < items.size() || (repeatMode == REPEAT_MODE_ALL && !items.isEmpty())) {
            currentIndex = currentIndex + 1 < items.size() ? currentIndex + 1 : 0;
            positionMs = 0;
            positionTakenAt = SystemClock.elapsedRealtime();
            startLoading();
            dispatch(before, MEDIA_ITEM_TRANSITION_REASON_AUTO, -1);
        } else {
            positionMs = durationMs;
            positionTakenAt = SystemClock.elapsedRealtime();
            playbackState = STATE_ENDED;
            if (audioFocusManager != null) {
                audioFocusManager.updateAudioFocus(playWhenReady, STATE_ENDED);
            }
            dispatch(before, MEDIA_ITEM_TRANSITION_REASON_AUTO, -1);
        }
    }

    /** STATE_BUFFERING, and the current item's source is checked off the application thread. */
    private void startLoading() {
        takePosition();
        final int generation = ++loadGeneration;
        durationMs = C.TIME_UNSET;
        playbackState = STATE_BUFFERING;
        MediaItem item = getCurrentMediaItem();
        final Uri uri = item == null || item.localConfiguration == null ? null : item.localConfiguration.uri;
        final Map<String, String> headers = requestHeaders();
        Thread loader = new Thread(() -> {
            final Object outcome = checkSource(uri, headers);
            handler.post(() -> onSourceChecked(generation, outcome));
        }, "ExoPlayer:Loader");
        loader.setDaemon(true);
        loader.start();
    }

    private void onSourceChecked(int generation, Object outcome) {
        if (generation != loadGeneration || released || playbackState != STATE_BUFFERING) {
            return;
        }
        Snapshot before = snapshot();
        takePosition();
        if (outcome instanceof PlaybackException) {
            playerError = (PlaybackException) outcome;
            playbackState = STATE_IDLE;
        } else {
            durationMs = (Long) outcome;
            if (durationMs != C.TIME_UNSET) {
                positionMs = Math.min(positionMs, durationMs);
            }
            playbackState = STATE_READY;
        }
        dispatch(before, MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED, -1);
    }

    private Map<String, String> requestHeaders() {
        if (mediaSourceFactory instanceof DefaultMediaSourceFactory) {
            DataSource.Factory factory = ((DefaultMediaSourceFactory) mediaSourceFactory).getDataSourceFactory();
            if (factory instanceof DefaultHttpDataSource.Factory) {
                return ((DefaultHttpDataSource.Factory) factory).getDefaultRequestProperties();
            }
        }
        return Collections.emptyMap();
    }

    /** The item's length in ms (or C.TIME_UNSET), or the PlaybackException that stops it. */
    private Object checkSource(Uri uri, Map<String, String> headers) {
        if (uri == null) {
            return new PlaybackException("Media item has no URI", null, PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
        }
        String scheme = uri.getScheme() == null ? "file" : uri.getScheme().toLowerCase(Locale.ROOT);
        try {
            switch (scheme) {
                case "http":
                case "https":
                    return checkHttp(uri, headers);
                case "file": {
                    File file = new File(uri.getPath() == null ? "" : uri.getPath());
                    if (!file.isFile()) {
                        throw new FileNotFoundException(file.getPath());
                    }
                    return C.TIME_UNSET;
                }
                case "content": {
                    if (context != null) {
                        InputStream in = context.getContentResolver().openInputStream(uri);
                        if (in == null) {
                            throw new FileNotFoundException(uri.toString());
                        }
                        in.close();
                    }
                    return C.TIME_UNSET;
                }
                default:
                    return C.TIME_UNSET;
            }
        } catch (FileNotFoundException e) {
            return new PlaybackException("Source error", e, PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND);
        } catch (SocketTimeoutException e) {
            return new PlaybackException("Source error", e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT);
        } catch (UnknownHostException | ConnectException | NoRouteToHostException e) {
            return new PlaybackException("Source error", e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
        } catch (SecurityException e) {
            return new PlaybackException("Source error", e, PlaybackException.ERROR_CODE_IO_NO_PERMISSION);
        } catch (IOException | RuntimeException e) {
            return new PlaybackException("Source error", e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
        }
    }

    private Object checkHttp(Uri uri, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(CONNECT_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                return new PlaybackException("Response code: " + status, null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
            }
            String type = connection.getContentType();
            if (type != null) {
                String lower = type.toLowerCase(Locale.ROOT);
                // The stream is judged by the Content-Type header alone. Media3 instead lets its
                // extractors sniff the first bytes, so a mislabeled stream can pass or fail
                // differently there.
                if (lower.startsWith("text/html") || lower.startsWith("text/plain") || lower.startsWith("application/json")
                        || lower.startsWith("text/xml") || lower.startsWith("application/xml")) {
                    return new PlaybackException("None of the available extractors could read the stream (" + type + ")",
                            null, PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED);
                }
            }
            String duration = connection.getHeaderField("X-Content-Duration");
            if (duration != null) {
                try {
                    double seconds = Double.parseDouble(duration.trim());
                    if (seconds >= 0) {
                        return Math.round(seconds * 1000);
                    }
                } catch (NumberFormatException ignored) {
                    // Not a length: treat the item as open-ended.
                }
            }
            return C.TIME_UNSET;
        } finally {
            connection.disconnect();
        }
    }
}
