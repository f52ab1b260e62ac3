/*
 * Runs one of many small jobs chosen by an integer kind, so one Runnable class can be posted to a
 * Handler or executor for every case. The constructor stores a target and an argument. run
 * switches on kind, casts both to the types that branch expects and does the job: completing
 * futures, refreshing car-screen views, streaming PCM audio, serving one status HTTP request or
 * keeping an OBD link connected. Some branches post further DispatchTask instances,
 * as kind 13 does with kind 14. Anything thrown leaves run unwrapped through rethrow.
 */
package app.worker;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.common.util.concurrent.SettableFuture;
import com.obtevan.kalaamscar.screen.CarActivity;
import com.obtevan.kalaamscar.screen.ScreenService;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;

import app.car.ui.ActionTask;
import app.car.ui.PcmBuffer;
import app.car.ui.PcmPlayer;
import app.car.ui.ResultTask;
import app.car.ui.TextAnnouncer;
import app.car.ui.TileLayout;

import checks.LambdaBase;
import checks.Nulls;

import collect.EmptyItems;
import collect.ListUtils;

import functions.NoArgFunction;

import kotlin.jvm.functions.Function1;

import lambdas.CaseHandler;

import obd.Elm327Session;
import obd.ObdLink;
import obd.StatusForwarder;

import shared.Relay;

import text.StringChecks;
import text.Strings;
import text.TextCharsets;

import tuple.ValuePair;

import web.StatusServer;

public final class DispatchTask implements Runnable {
    /**
     * Chooses the branch in run; a value without a case does nothing.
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

    @Override
    public final void run() {
        try {
            switch (this.kind) {
                case 10:
                    // Kind 10 only delegates to CarActivity.bindButton with the stored button and
                    // action.
                    CarActivity.bindButton((ImageButton) this.target, (NoArgFunction) this.argument);
                    return;
                case 11:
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
                            // Gone, not invisible, so the line also stops taking layout space.
                            me2.setVisibility(View.GONE);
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
                        // Kind 13 lists the OBD adapters on this thread. Any failure is replaced by
                        // EmptyItems.INSTANCE so the activity still gets a result.
                        pictures = service.obdAdapterScan().listAdapters();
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
                    shownActivity.adaptersLoading = false;
                    if (shownActivity.visible) {
                        shownActivity.showAdapters((List) loaded);
                        return;
                    }
                    return;
                case 15:
                    TileLayout callbackHost = (TileLayout) this.target;
                    Nulls.requireParam(callbackHost, "this$0");
                    Function1 viewCallback = callbackHost.onSection;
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
                        // If the audio priority can't be set, playback goes on at the current
                        // priority.
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                    } catch (Exception ignored) {
                    }
                    int sampleRate = 48000;
                    int channelMask = AudioFormat.CHANNEL_OUT_STEREO;
                    int encoding = AudioFormat.ENCODING_PCM_16BIT;
                    // The format is 48000 Hz stereo 16-bit PCM, so one second is 48000 × 2 × 2 =
                    // 192000 bytes.
                    int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelMask, encoding);
                    // The buffer is twice the platform minimum but never below 57600 bytes, which
                    // is 300 ms at 192000 bytes per second. Usage 1 and content type 2 are media
                    // and music, and transfer mode 1 is streaming, so write blocks until the bytes
                    // are queued.
                    AudioTrack audioTrack = new AudioTrack.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(1).setContentType(2).build()).setAudioFormat(new AudioFormat.Builder().setEncoding(encoding).setSampleRate(sampleRate).setChannelMask(channelMask).build()).setBufferSizeInBytes(Math.max(minBufferSize * 2, 57600)).setTransferMode(1).build();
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
                    Nulls.requireParam(list, "$pictures");
                    // Kind 18 keeps the picture list only in direct mode; otherwise it is
                    // discarded. The list must be non-null even when it is not kept.
                    if (screenService.direct) {
                        screenService.photoList = list;
                        return;
                    }
                    return;

                case 21:
                    SettableFuture resultFuture = (SettableFuture) this.target;
                    ResultTask resultTask = (ResultTask) this.argument;
                    try {
                        // Kind 21 passes the computed value to the future's set, or any throwable
                        // to setException, so the future gets an outcome either way.
                        resultFuture.set(resultTask.compute());
                    } catch (Throwable taskError) {
                        resultFuture.setException(taskError);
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
                            android.support.v4.media.session.b_2.closeFinally(socket, fatal);
                        }
                    }
                    // Reached after a response or after any swallowed Exception, so each handled
                    // socket is closed here.
                    socket.close();
                    return;
                case 26:
                    ObdLink obdLink = (ObdLink) this.target;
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
                            CaseHandler linkHandler = ObdLink.HANDLER;
                            // The label from the obd preferences only annotates the log line, and
                            // a missing or null label becomes empty.
                            String label = obdLink.context.getSharedPreferences("obd", Context.MODE_PRIVATE).getString("label", "");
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
                            Relay connectedRelay = ObdLink.statusRelay;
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
                            Relay failureRelay = ObdLink.statusRelay;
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
