/*
 * Runs one of many small jobs chosen by an integer kind, so one Runnable class can be posted to a
 * Handler or executor for every case. The constructor stores a target and an argument. run
 * switches on kind, casts both to the types that branch expects and does the job: forwarding
 * player events and analytics, completing futures, updating media-session and controller state,
 * refreshing car-screen views, streaming PCM audio, serving one status HTTP request, keeping an
 * OBD link connected, or applying a seek table. Some branches post further DispatchTask instances,
 * as kind 13 does with kind 14. Anything thrown leaves run unwrapped through rethrow.
 */
package app.worker;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obtevan.kalaamscar.screen.CarActivity;
import com.obtevan.kalaamscar.screen.ScreenService;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import analytics.AnalyticsEvent;
import analytics.AnalyticsHub;
import analytics.EventStamp;

import app.car.internal.CommandResult;
import app.car.internal.ControllerChannel;
import app.car.internal.ControllerProxy;
import app.car.internal.ControllerRecord;
import app.car.internal.LegacyBridge;
import app.car.internal.PlayerEventRelay;
import app.car.internal.PlayerHandle;
import app.car.internal.SessionBinder;
import app.car.internal.SessionCore;

import app.car.ui.ActionTask;
import app.car.ui.PcmBuffer;
import app.car.ui.PcmPlayer;
import app.car.ui.ResultTask;
import app.car.ui.TextAnnouncer;
import app.car.ui.ViewCallbackHost;

import app.media.CombinedTimeline;
import app.media.DecoderStats;
import app.media.InternalPlayer;
import app.media.PendingMessage;
import app.media.PlaybackFailure;
import app.media.PlaybackState;
import app.media.PlayerCore;
import app.media.PlayerListenerBridge;
import app.media.SourceHolder;
import app.media.VideoSizeEvent;

import audio.AudioDispatchTask;
import audio.AudioNotice;
import audio.SoundRenderer;

import base.Diagnostics;
import base.Platform;
import base.ValueProvider;

import callback.IntCallback;

import checks.LambdaBase;
import checks.Nulls;

import collect.EmptyItems;
import collect.ListUtils;

import compat.CompatSession;

import drm.SessionManager;
import drm.SessionReference;

import extractor.NoSeekTable;
import extractor.SeekTable;

import functions.NoArgFunction;
import functions.OneArgFunction;

import headers.StreamHeaders;

import lambdas.CaseHandler;
import lambdas.EventCall;

import obd.Elm327Session;
import obd.Prefs;
import obd.StatusForwarder;

import playback.FrameSize;
import playback.MediaTimeline;
import playback.PeriodInfo;
import playback.TrackFormat;

import registry.ControllerRegistry;

import shared.Relay;

import source.PeriodKey;
import source.StreamPeriod;

import text.StringChecks;
import text.Strings;
import text.TextCharsets;

import tuple.ValuePair;

import updates.PlaybackUpdate;

import web.StatusServer;

public final class DispatchTask implements Runnable {
    /**
     * Chooses the branch in run. Values 0 to 26 have their own cases, and every other value runs
     * the default stream-period branch.
     */
    public final int kind;
    /**
     * Cast only in run, so a target or argument of the wrong type for the kind throws
     * ClassCastException when the task runs, not when it is built.
     */
    public final Object target;
    public final Object argument;

    /**
     * Callers must pair target and argument with the types the chosen kind casts them to, because
     * nothing is checked here.
     */
    public DispatchTask(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    /**
     * Builds a kind 10 task. The action must also be a LambdaBase, or the cast throws here at
     * construction.
     */
    public DispatchTask(ImageButton button, NoArgFunction action) {
        this.kind = 10;
        this.target = button;
        this.argument = (LambdaBase) action;
    }

    /**
     * Builds a kind 5 task that runs task once the session is checked to be non-null.
     */
    public DispatchTask(SessionCore session, ControllerRecord controller, Runnable task) {
        this.kind = 5;
        this.target = session;
        this.argument = task;
    }

    @Override
    public final void run() {
        try {
            switch (this.kind) {
                case 0:
                    // Kind 0 records the frame size on the player before sending it to the
                    // player's listeners as event 25, wrapped in a VideoSizeEvent.
                    EventDispatcher dispatcher = (EventDispatcher) this.target;
                    // The getClass calls in this switch only force a NullPointerException when the
                    // object is null; their result is unused.
                    dispatcher.getClass();
                    int sdkLevel = Platform.sdkInt;
                    PlayerCore player = dispatcher.session.player;
                    player.videoSize = (FrameSize) this.argument;
                    VideoSizeEvent sizeEvent = new VideoSizeEvent((FrameSize) this.argument);
                    player.listeners.sendEvent(25, sizeEvent);
                    return;
                case 1:
                    EventDispatcher statsDispatcher = (EventDispatcher) this.target;
                    DecoderStats decoderStats = (DecoderStats) this.argument;
                    statsDispatcher.getClass();
                    synchronized (decoderStats) {
                    }
                    PlayerListenerBridge bridge = statsDispatcher.session;
                    int sdkLevel1 = Platform.sdkInt;
                    AnalyticsHub hub = bridge.player.analytics;
                    // Kind 1 stamps the event against the tracker's current period and sends it
                    // under code 1020, carrying the decoder stats in an EventCall of kind 19.
                    EventStamp stamp = hub.createEventTime(hub.periodTracker.currentPeriod);
                    hub.send(stamp, 1020, new EventCall(stamp, decoderStats, 19));
                    return;
                case 2:
                    // Kind 2 reads the provider's value when the task runs, not when it was built,
                    // and hands it to the callback.
                    int value = ((ValueProvider) this.target).current();
                    ((IntCallback) this.argument).onValue(value);
                    return;
                case 3:
                    com.google.common.util.concurrent.F_2 future = (com.google.common.util.concurrent.F_2) this.target;
                    // Kind 3 passes on cancellation: when the F_2 future was cancelled, the z_2
                    // argument is cancelled with false; otherwise nothing happens.
                    if (future.isCancelled()) {
                        ((com.google.common.util.concurrent.z_2) this.argument).cancel(false);
                        return;
                    }
                    return;
                case 4:
                    SessionCore resultSession = (SessionCore) this.target;
                    // Kind 4 computes the session's result on this thread and passes it to the F_2
                    // future's v method.
                    Boolean result = resultSession.computeResult();
                    ((com.google.common.util.concurrent.F_2) this.argument).v(result);
                    return;
                case 5:
                    ((SessionCore) this.target).getClass();
                    ((Runnable) this.argument).run();
                    return;
                case 6:
                    SessionCore sessionCore = (SessionCore) this.target;
                    // Kind 6 installs a new player on the session. It records the handle and
                    // attaches a PlayerEventRelay before telling the legacy controller callbacks,
                    // then activates the platform session, and last caches the player's snapshot
                    // and available commands.
                    LegacyBridge legacyBridge = sessionCore.legacyBridge;
                    PlayerHandle playerHandle = (PlayerHandle) this.argument;
                    sessionCore.playerHandle = playerHandle;
                    PlayerEventRelay relay = new PlayerEventRelay(sessionCore, playerHandle);
                    playerHandle.addListener(relay);
                    sessionCore.playerRelay = relay;
                    try {
                        if (false) {
                            throw (RemoteException) null;
                        }
                        // A RemoteException from the callbacks is logged, not rethrown, so the
                        // session is still activated and refreshed.
                        legacyBridge.controllerCallbacks.onPlayerChanged(0, playerHandle);
                    } catch (RemoteException e) {
                        Diagnostics.logError("MediaSessionImpl", "Exception in using media1 API", e);
                    }
                    CompatSession compatSession = legacyBridge.compatSession;
                    compatSession.impl.platformSession.setActive(true);
                    Iterator it = compatSession.activeCallbacks.iterator();
                    if (it.hasNext()) {
                        it.next().getClass();
                        throw new ClassCastException();
                    }
                    sessionCore.snapshot = playerHandle.snapshot();
                    sessionCore.onCommandsChanged(playerHandle.availableCommands());
                    return;
                case 7:
                    int cancelCode = 1;
                    // Kind 7 turns a finished command future into a reply on the ResultReceiver.
                    // The result is read from the future's g field; a cancellation becomes
                    // CommandResult(1), and a failure or interruption becomes CommandResult(-1),
                    // each logged as a warning.
                    com.google.common.util.concurrent.v_2 commandFuture = (com.google.common.util.concurrent.v_2) this.target;
                    CommandResult commandResult = null;
                    try {
                        if (false) {
                            throw (ExecutionException) null;
                        }
                        if (false) {
                            throw (InterruptedException) null;
                        }
                        commandResult = (CommandResult) commandFuture.g;
                        Diagnostics.requireNonNull(commandResult, "SessionResult must not be null");
                    } catch (CancellationException cancelled) {
                        Diagnostics.logWarning("MediaSessionLegacyStub", "Custom command cancelled", cancelled);
                        commandResult = new CommandResult(cancelCode);
                    } catch (ExecutionException failed) {
                        Diagnostics.logWarning("MediaSessionLegacyStub", "Custom command failed", failed);
                        commandResult = new CommandResult(-1);
                    } catch (InterruptedException interrupted) {
                        Diagnostics.logWarning("MediaSessionLegacyStub", "Custom command failed", interrupted);
                        commandResult = new CommandResult(-1);
                    }
                    // The reply carries the result's code and its extras bundle, whichever path
                    // produced the result.
                    Bundle bundle = commandResult.extras;
                    ((ResultReceiver) this.argument).send(commandResult.resultCode, bundle);
                    return;
                case 8:
                    SessionBinder binder = (SessionBinder) this.target;
                    binder.getClass();
                    IBinder remoteBinder = ((ControllerProxy) ((ControllerChannel) this.argument)).remote;
                    ControllerRegistry controllerRegistry = binder.controllers;
                    // Kind 8 removes the controller whose remote binder matches; a binder with no
                    // record is ignored.
                    ControllerRecord record = controllerRegistry.findByBinder(remoteBinder);
                    if (record != null) {
                        controllerRegistry.removeRecord(record);
                        return;
                    }
                    return;
                case 9:
                    ((SessionBinder) this.target).controllers.updateRecord((ControllerRecord) this.argument);
                    return;
                case 10:
                    int activityState = CarActivity.stateCode;
                    // Kind 10 only delegates to CarActivity.bindButton with the stored button and
                    // action.
                    CarActivity.bindButton((ImageButton) this.target, (NoArgFunction) this.argument);
                    return;
                case 11:
                    int activityState2 = CarActivity.stateCode;
                    ActionTask actionTask = (ActionTask) this.target;
                    View view = (View) this.argument;
                    // Kind 11 runs the action first, then snaps a partly faded view back to full
                    // opacity; an opaque view is left unchanged.
                    actionTask.perform();
                    if (view.getAlpha() < 1.0f && view.animate() != null) {
                        view.setAlpha(1.0f);
                        return;
                    }
                    return;
                case 12:
                    CarActivity activity = (CarActivity) this.target;
                    Nulls.requireParam(activity, "this$0");
                    TextView me = activity.mirrorStatus;
                    if (me == null) {
                        Nulls.failUninitialized("mirrorStatus");
                        throw null;
                    }
                    // Kind 12 hides the status line only if it still shows the given text. If
                    // another message has replaced it, the view stays visible.
                    if (Nulls.same(me.getText(), (String) this.argument)) {
                        TextView me2 = activity.mirrorStatus;
                        if (me2 != null) {
                            // 8 is View.GONE, so the line also stops taking layout space.
                            me2.setVisibility(8);
                            return;
                        } else {
                            Nulls.failUninitialized("mirrorStatus");
                            throw null;
                        }
                    }
                    return;
                case 13:
                    ScreenService service = (ScreenService) this.target;
                    Nulls.requireParam(service, "$s");
                    CarActivity carActivity = (CarActivity) this.argument;
                    Object pictures;
                    try {
                        // Kind 13 loads the pictures on this thread. Any failure is replaced by
                        // EmptyItems.INSTANCE so the activity still gets a result.
                        pictures = service.pictureStore().loadPictures();
                    } catch (Exception ignored) {
                        pictures = EmptyItems.INSTANCE;
                    }
                    // Results go back through the activity's main handler as kind 14, so the view
                    // changes happen on that handler's thread.
                    carActivity.mainHandler.post(new DispatchTask(carActivity, pictures, 14));
                    return;
                case 14:
                    CarActivity shownActivity = (CarActivity) this.target;
                    Object loaded = this.argument;
                    // Kind 14 clears the loading flag whether or not the activity is visible, but
                    // shows the list only while it is visible; the loaded object is cast to List.
                    shownActivity.picturesLoading = false;
                    if (shownActivity.visible) {
                        shownActivity.showPictures((List) loaded);
                        return;
                    }
                    return;
                case 15:
                    ViewCallbackHost callbackHost = (ViewCallbackHost) this.target;
                    Nulls.requireParam(callbackHost, "this$0");
                    OneArgFunction viewCallback = callbackHost.viewCallback;
                    // Kind 15 forwards the view to the host's callback; with no callback set the
                    // task does nothing.
                    if (viewCallback != null) {
                        viewCallback.invoke((View) this.argument);
                        return;
                    }
                    return;
                case 16:
                    TextAnnouncer announcer = (TextAnnouncer) this.target;
                    String spoken = (String) this.argument;
                    Nulls.requireParam(announcer, "this$0");
                    Nulls.requireParam(spoken, "$text");
                    // Kind 16 speaks the text only while the announcer is enabled. When it is
                    // disabled the text is dropped, not queued.
                    if (announcer.enabled) {
                        announcer.output.speak(spoken);
                        return;
                    }
                    return;
                case 17:
                    // Kind 17 streams PCM from the buffer to a new AudioTrack on this thread until
                    // the buffer stops or the thread is interrupted, and it stops and releases the
                    // track on every exit.
                    PcmPlayer pcmPlayer = (PcmPlayer) this.target;
                    PcmBuffer pcmBuffer = (PcmBuffer) this.argument;
                    Nulls.requireParam(pcmPlayer, "this$0");
                    try {
                        // -16 is Process.THREAD_PRIORITY_AUDIO. If it can't be set, playback goes
                        // on at the current priority.
                        android.os.Process.setThreadPriority(-16);
                    } catch (Exception ignored) {
                    }
                    int frames = 48000;
                    int frames2 = 12;
                    int frames3 = 2;
                    // The format is 48000 Hz, channel mask 12 (CHANNEL_OUT_STEREO) and encoding 2
                    // (ENCODING_PCM_16BIT), so one second is 48000 × 2 × 2 = 192000 bytes.
                    int minBufferSize = AudioTrack.getMinBufferSize(frames, frames2, frames3);
                    // The buffer is twice the platform minimum but never below 57600 bytes, which
                    // is 300 ms at 192000 bytes per second. Usage 1 and content type 2 are media
                    // and music, and transfer mode 1 is streaming, so write blocks until the bytes
                    // are queued.
                    AudioTrack audioTrack = new AudioTrack.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(1).setContentType(2).build()).setAudioFormat(new AudioFormat.Builder().setEncoding(frames3).setSampleRate(frames).setChannelMask(frames2).build()).setBufferSizeInBytes(Math.max(minBufferSize * 2, 57600)).setTransferMode(1).build();
                    Nulls.requireValue(audioTrack, "build(...)");
                    // 3840 bytes is 960 stereo frames, which is 20 ms of audio per read.
                    byte[] chunk = new byte[3840];
                    // Starting at -1 makes the first pass push the current volume to the track;
                    // later passes call setVolume only when the value changes.
                    float lastVolume = -1.0f;
                    boolean waitingForData = true;
                    try {
                        while (!pcmBuffer.stopped && !Thread.currentThread().isInterrupted()) {
                            float volume = pcmPlayer.volume;
                            if (volume != lastVolume) {
                                audioTrack.setVolume(volume);
                                lastVolume = volume;
                            }
                            if (waitingForData) {
                                // The track starts only once hasData reports data. Until then the
                                // loop keeps checking and the track stays idle or paused.
                                if (!pcmBuffer.hasData()) {
                                    continue;
                                } else {
                                    audioTrack.play();
                                    waitingForData = false;
                                }
                            }
                            // read returns the number of bytes placed in chunk, and only that many
                            // are written.
                            int readCount = pcmBuffer.read(chunk);
                            if (readCount <= 0) {
                                // pause until the buffer has data again
                                audioTrack.pause();
                                waitingForData = true;
                            } else {
                                audioTrack.write(chunk, 0, readCount);
                            }
                        }
                    } catch (InterruptedException ignored) {
                    } catch (Throwable playbackError) {
                        // Any other throwable still stops and releases the track, ignoring errors
                        // from either, before it is rethrown.
                        try {
                            audioTrack.stop();
                        } catch (Exception ignored) {
                        }
                        try {
                            audioTrack.release();
                        } catch (Exception ignored) {
                        }
                        throw playbackError;
                    }
                    // Normal exit, including an interrupt. Stop and release are tried separately,
                    // so a failing stop cannot skip the release.
                    try {
                        audioTrack.stop();
                    } catch (Exception ignored) {
                    }
                    try {
                        audioTrack.release();
                        return;
                    } catch (Exception ignored) {
                        return;
                    }
                case 18:
                    ScreenService screenService = (ScreenService) this.target;
                    List list = (List) this.argument;
                    Set modes = ScreenService.SCREEN_MODES;
                    Nulls.requireParam(list, "$pictures");
                    // Kind 18 keeps the picture list only in direct mode; otherwise it is
                    // discarded. The list must be non-null even when it is not kept.
                    if (screenService.direct) {
                        screenService.photoList = list;
                        return;
                    }
                    return;

                case 19:
                    PlayerCore playerCore = (PlayerCore) this.target;
                    PlaybackUpdate update = (PlaybackUpdate) this.argument;
                    boolean positionDiscontinuity = false;
                    // Kind 19 applies a playback update only after all outstanding
                    // acknowledgements are counted. Each update subtracts its acks, and a
                    // discontinuity flagged by any of them is remembered until the count reaches
                    // zero. For example, with 3 pending, an update carrying 2 only records its
                    // discontinuity, and the next update carrying 1 applies its state.
                    playerCore.pendingAcks -= update.acks;
                    if (update.hasDiscontinuity) {
                        playerCore.discontinuityReason = update.discontinuityReason;
                        playerCore.hasPendingDiscontinuity = true;
                    }
                    if (playerCore.pendingAcks == 0) {
                        PlaybackState newState = (PlaybackState) update.playbackState;
                        MediaTimeline newTimeline = newState.timeline;
                        // When the timeline goes from non-empty to empty, the masking window index
                        // resets to -1 and the masking position to 0.
                        if (!playerCore.playbackInfo.timeline.isEmpty() && newTimeline.isEmpty()) {
                            playerCore.maskingWindowIndex = -1;
                            playerCore.maskingPositionMs = 0L;
                        }
                        if (!newTimeline.isEmpty()) {
                            List childTimelines = Arrays.asList(((CombinedTimeline) newTimeline).timelines);
                            // The combined timeline must have one child per source holder, and
                            // each holder receives the child at its own index.
                            Diagnostics.requireState(childTimelines.size() == playerCore.sourceHolders.size());
                            for (int index = 0; index < childTimelines.size(); index++) {
                                SourceHolder holder = (SourceHolder) playerCore.sourceHolders.get(index);
                                holder.timeline = (MediaTimeline) childTimelines.get(index);
                            }
                        }
                        positionDiscontinuity = true;
                        // Stays the Long.MIN_VALUE + 1 sentinel unless a reported discontinuity
                        // computes a position.
                        long discontinuityPositionUs = -9223372036854775807L;
                        // A discontinuity is reported only if one is pending. It is not reported
                        // when the new state is in the same period at exactly the current
                        // position, since the position then did not move.
                        if (playerCore.hasPendingDiscontinuity) {
                            PlaybackState pendingState = (PlaybackState) update.playbackState;
                            if (pendingState.periodKey.equals(playerCore.playbackInfo.periodKey) && ((PlaybackState) update.playbackState).discontinuityStartUs == playerCore.playbackInfo.positionUs) {
                                positionDiscontinuity = false;
                            }
                            if (positionDiscontinuity) {
                                // For an empty timeline or an ad period the start is used as is.
                                // Otherwise it is shifted by the period's position in its window:
                                // a start of 5000000 µs plus 1000000 µs gives 6000000 µs.
                                if (newTimeline.isEmpty() || ((PlaybackState) update.playbackState).periodKey.isAd()) {
                                    discontinuityPositionUs = ((PlaybackState) update.playbackState).discontinuityStartUs;
                                } else {
                                    PlaybackState seekState = (PlaybackState) update.playbackState;
                                    PeriodKey periodKey = seekState.periodKey;
                                    long startUs = seekState.discontinuityStartUs;
                                    Object periodUid = periodKey.periodUid;
                                    PeriodInfo periodInfo = playerCore.period;
                                    newTimeline.fillPeriod(periodUid, periodInfo);
                                    discontinuityPositionUs = startUs + periodInfo.positionInWindowUs;
                                }
                            }
                        } else {
                            positionDiscontinuity = false;
                        }
                        // The pending flag is cleared whether or not a discontinuity was reported,
                        // so it can't carry into the next batch.
                        playerCore.hasPendingDiscontinuity = false;
                        playerCore.updatePlaybackInfo((PlaybackState) update.playbackState, 1, positionDiscontinuity, playerCore.discontinuityReason, discontinuityPositionUs, -1, false);
                    }
                    return;
                case 20:
                    InternalPlayer internalPlayer = (InternalPlayer) this.target;
                    PendingMessage pendingMessage = (PendingMessage) this.argument;
                    internalPlayer.getClass();
                    try {
                        if (false) {
                            throw (PlaybackFailure) null;
                        }
                        synchronized (pendingMessage) {
                        }
                        try {
                            // Kind 20 delivers the message to its target. The finally block marks
                            // it processed even when handleMessage throws.
                            pendingMessage.target.handleMessage(pendingMessage.type, pendingMessage.payload);
                        } finally {
                            pendingMessage.markProcessed(true);
                        }
                        return;
                    } catch (PlaybackFailure deliveryError) {
                        Diagnostics.logError("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", deliveryError);
                        // A PlaybackFailure is logged and rethrown wrapped in a RuntimeException.
                        throw new RuntimeException(deliveryError);
                    }
                case 21:
                    com.google.common.util.concurrent.F_2 resultFuture = (com.google.common.util.concurrent.F_2) this.target;
                    ResultTask resultTask = (ResultTask) this.argument;
                    try {
                        // Kind 21 passes the computed value to the future's v, or any throwable to
                        // s, so the future gets an outcome either way.
                        resultFuture.v(resultTask.compute());
                    } catch (Throwable taskError) {
                        resultFuture.s(taskError);
                    }
                    return;
                case 22:
                    StatusServer server = (StatusServer) this.target;
                    Nulls.requireParam(server, "this$0");
                    Socket socket = (Socket) this.argument;
                    Nulls.requireNotNull(socket);
                    try {
                        // Kind 22 answers one status HTTP request on this socket. A 5000 ms read
                        // timeout keeps a silent client from holding the thread; the resulting
                        // exception is swallowed and the socket closed.
                        socket.setSoTimeout(5000);
                        BufferedReader requestReader = new BufferedReader(new InputStreamReader(socket.getInputStream(), TextCharsets.requestCharset));
                        // Only the request line is parsed. A client that closes before sending it
                        // gets no response.
                        String line = requestReader.readLine();
                        if (line != null) {
                            // skip the request headers up to the blank line
                            while (true) {
                                String headerLine = requestReader.readLine();
                                if (headerLine == null || headerLine.length() == 0) {
                                    break;
                                }
                            }
                            // For example, "GET /data.json?x=1 HTTP/1.1" gives method GET and
                            // target /data.json?x=1, and substringBefore cuts the path to
                            // /data.json. Missing parts become empty strings.
                            List parts = Strings.split(line, new char[]{' '});
                            String method = (String) ListUtils.getOrNull(0, parts);
                            if (method == null) {
                                method = "";
                            }
                            String requestTarget = (String) ListUtils.getOrNull(1, parts);
                            String path = Strings.substringBefore(requestTarget != null ? requestTarget : "", '?');
                            OutputStream outputStream = socket.getOutputStream();
                            // Any method other than GET or HEAD gets a 405 with a Read-only body.
                            if (!method.equals("GET") && !method.equals("HEAD")) {
                                Nulls.requireNotNull(outputStream);
                                byte[] bytes = "Read-only".getBytes(TextCharsets.responseCharset);
                                Nulls.requireValue(bytes, "getBytes(...)");
                                StatusServer.respond(outputStream, 405, "text/plain", bytes, false);
                            } else if (path.equals("/events")) {
                                Nulls.requireNotNull(outputStream);
                                // The socket is closed only after streamEvents returns, since the
                                // call runs on this thread.
                                server.streamEvents(socket, outputStream);
                            } else if (path.equals("/") || path.equals("/index.html")) {
                                Nulls.requireNotNull(outputStream);
                                // The index page and data.json pass true as respond's last
                                // argument for HEAD; the 405 and 404 replies always pass false.
                                StatusServer.respond(outputStream, 200, "text/html; charset=utf-8", (byte[]) server.indexPage.get(), method.equals("HEAD"));
                            } else if (path.equals("/data.json")) {
                                Nulls.requireNotNull(outputStream);
                                byte[] bytes = server.dataJson().getBytes(TextCharsets.responseCharset);
                                Nulls.requireValue(bytes, "getBytes(...)");
                                StatusServer.respond(outputStream, 200, "application/json; charset=utf-8", bytes, method.equals("HEAD"));
                            } else {
                                Nulls.requireNotNull(outputStream);
                                byte[] bytes = "Not found".getBytes(TextCharsets.responseCharset);
                                Nulls.requireValue(bytes, "getBytes(...)");
                                StatusServer.respond(outputStream, 404, "text/plain", bytes, false);
                            }
                        }
                    } catch (Exception ignored) {
                    } catch (Throwable fatal) {
                        try {
                            throw fatal;
                        } finally {
                            android.support.v4.media.session.b_2.n(socket, fatal);
                        }
                    }
                    // Reached after a response or after any swallowed Exception, so each handled
                    // socket is closed here.
                    socket.close();
                    return;
                case 23:
                    EventDispatcher releaseDispatcher = (EventDispatcher) this.target;
                    DecoderStats decoderStats2 = (DecoderStats) this.argument;
                    releaseDispatcher.getClass();
                    synchronized (decoderStats2) {
                    }
                    PlayerListenerBridge bridge2 = releaseDispatcher.session;
                    int sdkLevel2 = Platform.sdkInt;
                    AnalyticsHub hub2 = bridge2.player.analytics;
                    EventStamp stamp2 = hub2.createEventTime(hub2.periodTracker.currentPeriod);
                    // Kind 23 sends analytics code 1013, stamped against the tracker's current
                    // period, with an AnalyticsEvent of kind 16.
                    hub2.send(stamp2, 1013, new AnalyticsEvent(16));
                    return;
                case 24:
                    AudioNotice notice = (AudioNotice) this.argument;
                    // Kind 24 forwards the notice to the SoundRenderer's own dispatcher as an
                    // AudioDispatchTask of kind 2. Without a handler the notice is dropped.
                    EventDispatcher audioDispatcher = ((SoundRenderer) ((Relay) this.target).owner).eventDispatcher;
                    Handler handler = audioDispatcher.handler;
                    if (handler != null) {
                        handler.post(new AudioDispatchTask(audioDispatcher, notice, 2));
                    }
                    return;
                case 25:
                    SessionReference reference = (SessionReference) this.target;
                    SessionManager manager = reference.manager;
                    // Kind 25 acquires a session only while the manager's prepare count is
                    // non-zero and the reference is unreleased. Otherwise the reference gets no
                    // session and is not tracked.
                    if (manager.prepareCount != 0 && !reference.released) {
                        Looper looper = manager.playbackLooper;
                        looper.getClass();
                        reference.session = manager.acquireSession(looper, reference.eventDispatcher, (TrackFormat) this.argument, false);
                        manager.references.add(reference);
                    }
                    return;
                case 26:
                    Prefs obdLink = (Prefs) this.target;
                    String address = (String) this.argument;
                    Nulls.requireParam(obdLink, "this$0");
                    // Kind 26 keeps an OBD link connected until running turns false. Each pass
                    // opens the link and runs an Elm327Session until it ends or throws, then
                    // closes the connection and waits before retrying.
                    obdLink.address = address;
                    long retryDelay = 2000;
                    while (obdLink.running) {
                        long startedAt = SystemClock.elapsedRealtime();
                        // rounds is reset for each attempt, so the logged count covers only this
                        // connection.
                        obdLink.rounds = 0;
                        try {
                            CaseHandler linkHandler = Prefs.HANDLER;
                            // The label from the obd preferences only annotates the log line, and
                            // a missing or null label becomes empty.
                            String label = obdLink.context.getSharedPreferences("obd", 0).getString("label", "");
                            if (label == null) {
                                label = "";
                            }
                            obdLink.log("connecting to " + address + " (" + label + ")");
                            obdLink.setStatus("connecting\u2026");
                            ValuePair streams = obdLink.openLink(address);
                            Object input = streams.first;
                            Object output = streams.second;
                            long openMs = SystemClock.elapsedRealtime() - startedAt;
                            obdLink.log("link open after " + openMs + " ms");
                            obdLink.setStatus("connected");
                            Relay connectedRelay = Prefs.statusRelay;
                            if (connectedRelay != null) {
                                connectedRelay.publish(obdLink.context, "Connected");
                            }
                            // A successful open resets the backoff, so the next drop retries after
                            // 2 s again.
                            retryDelay = 2000;
                            obdLink.runSession(new Elm327Session((InputStream) input, (OutputStream) output, new StatusForwarder(obdLink, 0)));
                            // Also reached when runSession returns normally; the loop then closes
                            // the link and reconnects just as after a failure.
                            obdLink.log("reading stopped after " + ((SystemClock.elapsedRealtime() - startedAt) / 1000) + " s, " + obdLink.rounds + " rounds");
                        } catch (InterruptedException interrupted) {
                            // An interrupt stops the loop at once, without the reconnect pause.
                            obdLink.log("stopped");
                            return;
                        } catch (Exception failure) {
                            Log.w("ObdLink", "OBD link: " + failure.getMessage());
                            // A failure after running turned false is a shutdown, so nothing is
                            // reported.
                            if (!obdLink.running) {
                                return;
                            }
                            obdLink.log("DROPPED after " + ((SystemClock.elapsedRealtime() - startedAt) / 1000) + " s, " + obdLink.rounds + " rounds: " + failure);
                            String reason = failure.getMessage();
                            // An exception without a message is described by its simple class
                            // name, giving for example "not connected (EOFException), retrying".
                            if (reason == null) {
                                reason = failure.getClass().getSimpleName();
                            }
                            obdLink.setStatus("not connected (" + reason + "), retrying");
                            Relay failureRelay = Prefs.statusRelay;
                            if (failureRelay != null) {
                                Context context = obdLink.context;
                                String detail = failure.getMessage();
                                if (detail == null) {
                                    detail = failure.getClass().getSimpleName();
                                }
                                failureRelay.publish(context, "Not connected: " + detail);
                            }
                        }
                        // Checked again because runSession may have returned after running was
                        // cleared.
                        if (!obdLink.running) {
                            return;
                        }
                        // The link is cleared and the connection closed before sleeping, and close
                        // errors are ignored.
                        obdLink.link = null;
                        try {
                            Closeable connection = obdLink.connection;
                            if (connection != null) {
                                connection.close();
                            }
                        } catch (Exception ignored) {
                        }
                        obdLink.log("trying again in " + (retryDelay / 1000) + " s");
                        try {
                            Thread.sleep(retryDelay);
                            // back off exponentially, with a lower cap for USB links
                            retryDelay *= 2;
                            long maxDelay;
                            // For example, a non-usb address waits 2, 4, 8, 16, 30, 30 s between
                            // attempts, while a usb: address waits 2, 4, 4 s.
                            if (StringChecks.startsWith(address, "usb:")) {
                                maxDelay = 4000;
                            } else {
                                maxDelay = 30000;
                            }
                            if (retryDelay > maxDelay) {
                                retryDelay = maxDelay;
                            }
                        } catch (InterruptedException interrupted) {
                            // An interrupt while sleeping ends the loop.
                            return;
                        }
                    }
                    return;
                default:
                    // The default kind applies a seek table to the stream period. The table is
                    // kept only when the period has no headers; otherwise a NoSeekTable with the
                    // Long.MIN_VALUE + 1 duration replaces it.
                    StreamPeriod streamPeriod = (StreamPeriod) this.target;
                    StreamHeaders streamHeaders = streamPeriod.headers;
                    SeekTable seekTable = (SeekTable) this.argument;
                    if (streamHeaders == null) {
                        streamPeriod.seekTable = seekTable;
                    } else {
                        streamPeriod.seekTable = new NoSeekTable(-9223372036854775807L);
                    }
                    // Duration and liveness come from the given table even when that table was not
                    // kept.
                    streamPeriod.durationUs = seekTable.durationUs();
                    // The stream counts as live only when its length is not known and the table
                    // reports the sentinel duration. The data type follows from that: 7 for live
                    // and 1 otherwise.
                    streamPeriod.live = !streamPeriod.lengthKnown && seekTable.durationUs() == -9223372036854775807L;
                    streamPeriod.dataType = streamPeriod.live ? 7 : 1;
                    if (streamPeriod.prepared) {
                        // A prepared period reports the refresh to its listener, while an
                        // unprepared one may finish preparing now.
                        streamPeriod.listener.onSourceInfoRefreshed(streamPeriod.durationUs, seekTable.isSeekable(), streamPeriod.live);
                    } else {
                        streamPeriod.maybeFinishPrepare();
                    }
                    return;
            }
        } catch (Throwable undeclared) {
            // Every throwable, checked ones included, leaves run unchanged instead of being
            // wrapped.
            throw rethrow(undeclared);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked and the original throwable is thrown. The
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
