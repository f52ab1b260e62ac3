/*
 * Runnables whose five untyped slots hold different objects depending on kind. Kind 0 attaches a
 * completion listener to a supplied future. Kind 1 runs once per finished artwork future and,
 * after the last one, builds the legacy session queue from media items. Kind 2 posts a stored
 * crash log and a log line as JSON to the phone link. The remaining kind releases an AudioTrack,
 * then notifies the listener, opens a gate and decrements the shared pending-release counter.
 */
package app.car.internal;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.obtevan.kalaamscar.screen.ScreenService;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.car.ui.PhoneLinkFinder;
import audio.AudioListener;
import common.LogUtil;
import common.Platform;
import compat.DescriptionCompat;
import compat.MetadataKeys;
import compat.QueueEntry;
import controllers.ControllerRegistry;
import events.EventRunnable;
import helpers.IoUtils;
import media.MediaDetails;
import media.MediaEntry;
import media.PlaybackTimeline;
import sink.AudioOutput;
import sink.TrackConfig;
import sync.Gate;
import text.TextUtil;

/**
 * The slots are cast back to concrete types inside run. The constructor must store objects that
 * match the chosen kind, or run throws ClassCastException.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object playerRef;
    public final Object control;
    public final Object run;
    public final Object player;
    public final Object startId;

    /**
     * Fixed to kind 0. The slot order differs from the general constructor: the listener goes into
     * startId and the executing flag into player.
     */
    public TaskRunnable(ControllerRegistry registry, FutureSupplier supplier, AtomicBoolean continueRunning, PageClickListener listener, AtomicBoolean executing) {
        this.kind = 0;
        this.playerRef = registry;
        this.control = supplier;
        this.run = continueRunning;
        this.startId = listener;
        this.player = executing;
    }

    public TaskRunnable(Object first, Object second, Object third, Object fourth, Object fifth, int kind) {
        this.kind = kind;
        this.playerRef = first;
        this.control = second;
        this.run = third;
        this.player = fourth;
        this.startId = fifth;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                ((ControllerRegistry) this.playerRef).getClass();
                ((FutureSupplier) this.control).run().addListener(new AutoHideRunnable((ControllerRegistry) this.playerRef, (AtomicBoolean) this.run, (PageClickListener) this.startId, (AtomicBoolean) this.player), com.google.common.util.concurrent.r_2.INSTANCE);
                return;
            case 1:
                LegacySessionStub stub = (LegacySessionStub) this.playerRef;
                AtomicInteger completed = (AtomicInteger) this.control;
                List items = (List) this.run;
                List futures = (List) this.player;
                PlaybackTimeline timeline = (PlaybackTimeline) this.startId;
                stub.getClass();
                // Each artwork future's callback increments the shared counter. Only the call that
                // brings it to items.size() builds the queue. With three items, the first two
                // calls return and the third proceeds. futures and items are read by the same
                // index, so they must be the same length.
                if (completed.incrementAndGet() != items.size()) {
                    return;
                }
                ArrayList queue = new ArrayList();
                for (int index = 0; index < futures.size(); index++) {
                    ListenableFuture future = (ListenableFuture) futures.get(index);
                    Bitmap bitmap = null;
                    if (future != null) {
                        try {
                            bitmap = (Bitmap) IoUtils.getDone(future);
                        } catch (CancellationException | ExecutionException e) {
                            synchronized (LogUtil.LOCK) {
                                Log.d("MediaSessionLegacyStub", LogUtil.appendThrowable("Failed to get bitmap", e));
                            }
                        }
                    }
                    MediaEntry entry = (MediaEntry) items.get(index);
                    int defaultValue = LruCache2.defaultValue;
                    String mediaId = entry.mediaId;
                    // An empty media id is passed on as null.
                    if (mediaId.equals("")) {
                        mediaId = null;
                    }
                    if (bitmap == null) {
                        bitmap = null;
                    }
                    MediaDetails metadata = entry.metadata;
                    Bundle bundle = metadata.extras;
                    // The extras are copied, so the keys added below do not change the item's own
                    // metadata bundle.
                    if (bundle != null) {
                        bundle = new Bundle(bundle);
                    }
                    Integer folderType = metadata.folderType;
                    // A folder type of -1 counts as absent, like null. Either field being present
                    // forces a bundle to exist.
                    boolean hasFolderType = folderType != null && folderType.intValue() != -1;
                    Integer mediaType = metadata.mediaType;
                    boolean hasMediaType = false;
                    if (mediaType != null) {
                        hasMediaType = true;
                    }
                    if (hasFolderType || hasMediaType) {
                        if (bundle == null) {
                            bundle = new Bundle();
                        }
                        if (hasFolderType) {
                            folderType.getClass();
                            bundle.putLong("android.media.extra.BT_FOLDER_TYPE", LruCache2.toFolderType(folderType));
                        }
                        if (hasMediaType) {
                            mediaType.getClass();
                            bundle.putLong("androidx.media3.session.EXTRAS_KEY_MEDIA_TYPE_COMPAT", mediaType.intValue());
                        }
                    }
                    CharSequence title = metadata.title;
                    CharSequence displayTitle = metadata.displayTitle;
                    CharSequence subtitle;
                    CharSequence descriptionText;
                    // With no display title, the first three non-empty fields in key order become
                    // title, subtitle and description. For example, if artist is empty but title
                    // and album are set, those two fill the first slots and the third stays null.
                    if (displayTitle == null) {
                        // Take the first three non-empty fields in the preferred key order.
                        String[] keys = MetadataKeys.PREFERRED_DESCRIPTION_ORDER;
                        CharSequence[] texts = new CharSequence[3];
                        int filled = 0;
                        int keyIndex = 0;
                        while (filled < 3 && keyIndex < keys.length) {
                            String key = keys[keyIndex];
                            keyIndex++;
                            key.getClass();
                            CharSequence value;
                            switch (key) {
                                case "android.media.metadata.ARTIST":
                                    value = metadata.artist;
                                    break;
                                case "android.media.metadata.WRITER":
                                    value = metadata.writer;
                                    break;
                                case "android.media.metadata.COMPOSER":
                                    value = metadata.composer;
                                    break;
                                case "android.media.metadata.ALBUM":
                                    value = metadata.albumTitle;
                                    break;
                                case "android.media.metadata.TITLE":
                                    value = title;
                                    break;
                                case "android.media.metadata.ALBUM_ARTIST":
                                    value = metadata.albumArtist;
                                    break;
                                default:
                                    value = null;
                                    break;
                            }
                            if (!TextUtils.isEmpty(value)) {
                                texts[filled] = value;
                                filled++;
                            }
                        }
                        displayTitle = texts[0];
                        subtitle = texts[1];
                        descriptionText = texts[2];
                    } else {
                        // With a display title present, the plain title travels in the extras
                        // instead, and subtitle and description come straight from the metadata.
                        if (bundle == null) {
                            bundle = new Bundle();
                        }
                        bundle.putCharSequence("androidx.media3.mediadescriptioncompat.title", title);
                        subtitle = metadata.subtitle;
                        descriptionText = metadata.description;
                    }
                    Uri mediaUri = entry.requestInfo.mediaUri;
                    DescriptionCompat descriptionCompat = new DescriptionCompat(mediaId, displayTitle, subtitle, descriptionText, bitmap, metadata.artworkUri, bundle, mediaUri);
                    if (index == -1) {
                        queue.add(new QueueEntry(descriptionCompat, -1));
                    } else {
                        queue.add(new QueueEntry(descriptionCompat, index));
                    }
                }
                // Below API 21, each entry is written into one Parcel, and copying stops at the
                // first entry that brings the parcel to 262144 bytes or more. That entry is left
                // out too. The parcel is recycled even if writing throws.
                if (Platform.SDK_INT < 21) {
                    ArrayList limited = new ArrayList();
                    Parcel parcel = Parcel.obtain();
                    try {
                        for (int i = 0; i < queue.size(); i++) {
                            Parcelable parcelable = (Parcelable) queue.get(i);
                            parcel.writeParcelable(parcelable, 0);
                            if (parcel.dataSize() >= 262144) {
                                break;
                            }
                            limited.add(parcelable);
                        }
                    } finally {
                        parcel.recycle();
                    }
                    // The warning compares the sent count with the timeline's window count, not
                    // with the number of built entries.
                    if (limited.size() != timeline.windowCount()) {
                        LogUtil.warn("MediaSessionLegacyStub", "Sending " + limited.size() + " items out of " + timeline.windowCount());
                    }
                    CompatSessionHolder.applyQueue(((CompatSessionHolder) stub.compatHolder).compatSession, limited);
                    return;
                }
                CompatSessionHolder.applyQueue(((CompatSessionHolder) stub.compatHolder).compatSession, queue);
                return;
            case 2:
                // Log upload. A non-null crash slot means a crash is recorded.
                SharedPreferences sharedPreferences = (SharedPreferences) this.run;
                Set screenModes = ScreenService.SCREEN_MODES;
                ScreenService screenService = (ScreenService) this.control;
                String level = (String) this.player;
                String text = (String) this.startId;
                String crash = (String) this.playerRef;
                try {
                    if (crash != null) {
                        String crashLog = null;
                        try {
                            File file = new File(screenService.getFilesDir(), "crash.txt");
                            // crash.txt in the app's files directory is preferred. Any read error
                            // is swallowed and falls back to the crash string plus a fixed suffix.
                            if (!file.exists()) {
                                file = null;
                            }
                            if (file != null) {
                                crashLog = IoUtils.readText(file);
                            }
                        } catch (Exception ignored) {
                        }
                        if (crashLog != null) {
                            crashLog = TextUtil.truncate(crashLog, 4000);
                        } else {
                            crashLog = crash + " (com.example.app 0.262)";
                        }
                        PhoneLinkFinder phoneState = screenService.getPhoneState();
                        JSONObject crashEntry = new JSONObject().put("level", "crash").put("text", crashLog);
                        // The stored crash flag is removed only after this post returns without
                        // throwing, so a failed post leaves it for a later attempt.
                        phoneState.postJson("/log", crashEntry, 10000);
                        sharedPreferences.edit().remove("crash").apply();
                    }
                    // The regular log entry is posted with level and text, after any crash entry.
                    // Any exception from either post ends the task silently.
                    PhoneLinkFinder link = screenService.getPhoneState();
                    JSONObject logEntry = new JSONObject().put("level", level).put("text", text);
                    link.postJson("/log", logEntry, 10000);
                    return;
                } catch (Exception ignored) {
                    return;
                }
            default:
                // Release of an AudioTrack. The finally block runs even if flush or release
                // throws.
                AudioTrack audioTrack = (AudioTrack) this.playerRef;
                AudioListener listener = (AudioListener) this.control;
                Handler handler = (Handler) this.run;
                TrackConfig config = (TrackConfig) this.player;
                Gate releasedGate = (Gate) this.startId;
                try {
                    audioTrack.flush();
                    audioTrack.release();
                    return;
                } finally {
                    if (listener != null) {
                        // The listener is notified only when the handler's looper thread is still
                        // alive, since a post to a dead thread would never run.
                        if (handler.getLooper().getThread().isAlive()) {
                            handler.post(new EventRunnable(listener, config, 24));
                        }
                    }
                    // The gate opens after release, so anything waiting on it resumes once the
                    // track is gone.
                    releasedGate.open();
                    synchronized (AudioOutput.releaseLock) {
                        // The counter is shared by all pending releases under releaseLock. The one
                        // that brings it to zero shuts the executor down and clears it, so later
                        // releases must create a new one.
                        int pending = AudioOutput.pendingReleaseCount - 1;
                        AudioOutput.pendingReleaseCount = pending;
                        if (pending == 0) {
                            AudioOutput.releaseExecutor.shutdown();
                            AudioOutput.releaseExecutor = null;
                        }
                    }
                }
        }
    }
}
