/*
 * The car screen's foreground service. It finds the KalaamsCar phone app, polls its state, keeps
 * that state for the bound CarActivity screens and plays what the state asks for: music, spoken
 * directions, engine sound and phone audio. Without a phone it builds a local dashboard state
 * (OBD, clock, photos, radio). The jobs themselves run through the task classes: ServiceTask 0/1
 * (poll loop, heartbeat), ServiceTicker 0-4 (periodic ticks), StatusApplier (one /state reply),
 * ReportTask, SendTask, TaskRunnable 2 (log upload), FocusDispatcher 1 (radio lookup),
 * TtsInitListener, LocationUpdateListener and PlayerListener.
 *
 * Several concepts reach this class under two names, a Java field and a Kotlin property (for
 * example statusText and errorText). The Java name is the field; the Kotlin name is a getter and
 * setter on the same field. Where both names are Java fields, syncAliases() copies one into the
 * other each time the screens are notified.
 */
package com.obtevan.kalaamscar.screen;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.audiofx.DynamicsProcessing;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.session.b_2;
import android.util.Log;

import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.ExoPlayerImpl;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.session.MediaSession;

import app.car.EngineSimulator;
import app.car.WebShareServer;
import app.car.internal.CommandTask;
import app.car.internal.TaskRunnable;
import app.car.ui.CrashLog;
import app.car.ui.FocusDispatcher;
import app.car.ui.LocationUpdateListener;
import app.car.ui.ObdController;
import app.car.ui.PhoneAudioStream;
import app.car.ui.PhoneLinkFinder;
import app.car.ui.PlayerListener;
import app.car.ui.ReportTask;
import app.car.ui.ScreenTask;
import app.car.ui.ServiceTask;
import app.car.ui.ServiceTextTask;
import app.car.ui.ServiceTicker;
import app.car.ui.TtsInitListener;
import app.map.LatLng;
import com.obtevan.myandroidauto.music.LiveTrack;
import obd.ObdLink;
import com.obtevan.myandroidauto.music.RadioStation;
import radio.RadioLink;

import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ScreenService extends Service {

    /** Layouts that need the internet: in direct mode they fall back to "dash" while offline. */
    public static final Set<String> NEEDS_INTERNET = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("both", "map", "music")));

    /** Timeout of a command POST when the caller gives none. */
    public static final int DEFAULT_TIMEOUT_MS = 10000;

    private static final String TAG = "ScreenService";
    private static final String CHANNEL_ID = "car_link";
    private static final int NOTIFICATION_ID = 8765;

    // === Binding and screens ===

    /** Returned by onBind; CarServiceConnection reads its service. */
    public final class LocalBinder extends Binder {
        public ScreenService getService() {
            return ScreenService.this;
        }
    }

    private final LocalBinder binder = new LocalBinder();

    /** Bound car screens. Weak, so a destroyed activity that never unbinds does not stay. */
    public final Set<CarActivity> screens = Collections.newSetFromMap(new WeakHashMap<CarActivity, Boolean>());
    /** Phone sessions ended so far; a screen compares it with its own copy. */
    public int disconnects;

    // === Threads, handlers, queues ===

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Same handler as mainHandler, under the name CarClickListener uses. */
    public final Handler handler = mainHandler;
    /** Commands, reports and uploads to the phone, in order. */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreads("ScreenService-io"));
    /** Log uploads, kept apart so a slow log post never holds up a command. */
    private final ExecutorService logExecutor = Executors.newSingleThreadExecutor(new NamedThreads("ScreenService-log"));
    /** Offering to it cuts the poll loop's wait short. */
    public final LinkedBlockingQueue<Unit> wakeQueue = new LinkedBlockingQueue<Unit>();
    public final LinkedBlockingQueue<Unit> commandQueue = wakeQueue;
    /** Odd while a command is on its way; music state is applied only from even, current replies. */
    public final AtomicInteger pendingRequests = new AtomicInteger(0);
    public final AtomicInteger stateEpoch = pendingRequests;
    /** The poll and heartbeat loops run while this is set. */
    public volatile boolean active;
    private Thread pollThread;
    private Thread heartbeatThread;

    // === Phone link ===

    public PhoneLinkFinder phoneLink;
    public volatile boolean phoneLost;
    /** Set when the phone answered with a bye (StreamException). */
    public volatile boolean byePending;
    public volatile int refusedCount;
    public volatile long lastPollOkAt;
    public volatile boolean reconnecting;
    /** Problem text shown on the screens; Kotlin name errorText. */
    public volatile String statusText;
    /** Light polling (state "light"). */
    public volatile boolean slowPolling;
    /** Time the phone rejected the PIN (elapsedRealtime). */
    public long pinRefusedAt;
    /** Version of the route held, 0 = none. */
    public volatile int routeVersion;
    /** Route points (LatLng) of that version, null when none. */
    public List route;

    // === State ===

    /** Latest phone state, or the local state in direct mode. */
    public volatile JSONObject navState;
    /** A phone session is live; Kotlin name screenShown. */
    public volatile boolean linked;

    // === Direct mode (no phone) ===

    public volatile boolean direct;
    public long startTime;
    public String layout = "dash";
    public List<String> photoList = new ArrayList<String>();
    public long lastPhotoRefresh;
    /** Internet reachable (last HEAD check). */
    public boolean internetReachable;
    public long lastUpdate;
    /** An internet check is in flight. */
    public boolean internetChecking;
    /** Local radio wanted. */
    public boolean radioWanted;
    public RadioLink nowPlaying;
    public String artist = "";
    /** Radio load generation; a lookup result for an older one is dropped. */
    public int radioGeneration;

    // === Music ===

    private ExoPlayer exoPlayer;
    private MediaSession mediaSession;
    /** Request headers of the player's stream requests (X-Pin). */
    private final DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory();
    private String headerPin;
    public String streamUrl;
    public int epoch = -1;
    public Boolean playingState;
    public boolean phoneOutput;
    public volatile boolean notifiedPhoneOutput;
    public boolean muted;
    public boolean ducked;
    public int volume = 100;
    public boolean levellerWanted;
    public DynamicsProcessing dynamics;
    public int levellerSession;
    /** A stream retry is queued (ServiceTask 17). */
    public boolean retryQueued;
    public int streamFailures;
    public String failedStreamUrl;
    public MediaPlayer mediaPlayer;
    public String mediaUrl;
    public boolean mediaPrepared;
    public boolean completionHandled;
    public String failedMediaUrl;
    public boolean endReported;
    public boolean endReportedAlias;
    private boolean endReportedAliasSeen;

    // === Speech ===

    public TextToSpeech tts;
    /** True once the text-to-speech engine is ready. */
    public volatile boolean ttsReady;
    /** Voice guidance off. */
    public volatile boolean voiceMuted;
    /** An announcement is playing and music is ducked. */
    public volatile boolean speaking;
    public String lastSpokenId;
    public MediaPlayer alertPlayer;

    // === Location ===

    public volatile Location lastLocation;
    private LocationUpdateListener locationListener;

    // === OBD and engine sound ===

    private ObdController obdController;
    public volatile boolean obdSending;
    public EngineSimulator engine;
    public volatile boolean enginePolling;
    /** Rpm written by the /engine poll (ServiceTask 13). */
    public volatile Double engineRpm;
    /** Rpm written from the phone state (StatusApplier). */
    public volatile Double phoneRpm;
    /** Rpm the engine simulator follows: engineRpm when the poll has one, else phoneRpm. */
    public volatile Double rpm;
    public final EngineSensor engineSensor = new EngineSensor();
    private final EngineWatch engineWatch = new EngineWatch();
    private boolean rpmRelayRunning;

    // === Phone audio, web share, diagnostics ===

    public PhoneAudioStream phoneAudio;
    public WebShareServer webServer;
    private byte[] pageCache;
    public long memoryRestartAt;
    private String shownSummary;

    // ==================================================================================
    // Service lifecycle
    // ==================================================================================

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground();
        CrashLog.listener = new ScreenTask(this, 5, true);
        phoneLink = (PhoneLinkFinder) new ScreenTask(this, 3).invoke();
        phoneAudio = new PhoneAudioStream(this, phoneLink, new ScreenTask(this, 5, true));
        webServer = new WebShareServer(new ScreenTask(this, 7), new ScreenTask(this, 8));
        // Player for the phone's music and the local radio; its HTTP factory carries the PIN header.
        // The session lets the car's media buttons and Android Auto reach it.
        exoPlayer = new ExoPlayerImpl(this, null, new DefaultMediaSourceFactory(httpFactory));
        refreshPinHeader();
        exoPlayer.addListener(new PlayerListener(this));
        mediaSession = new MediaSession.Builder(this, new ScreenServicePlayer(this, exoPlayer)).build();
        tts = new TextToSpeech(this, new TtsInitListener(this));
        startLoops();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started by BootReceiver or CarActivity with a plain intent; nothing to read from it.
        startInForeground();
        startLoops();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        startLoops();
        return binder;
    }

    @Override
    public void onDestroy() {
        active = false;
        // Tell the phone the car leaves, on a thread of its own since the main thread must not wait.
        PhoneLinkFinder link = phoneLink;
        String base = link != null ? link.gatewayUrl : null;
        if (base != null && linked) {
            new Thread(new ServiceTextTask(base, this, 0), "Bye").start();
        }
        if (pollThread != null) pollThread.interrupt();
        if (heartbeatThread != null) heartbeatThread.interrupt();
        pollThread = null;
        heartbeatThread = null;
        // Ends the ServiceTicker loops and anything still posted.
        mainHandler.removeCallbacksAndMessages(null);
        stopLocationUpdates();
        stopEngine();
        if (phoneAudio != null) phoneAudio.setPlaying(false);
        if (webServer != null) webServer.stop();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        if (alertPlayer != null) {
            alertPlayer.release();
            alertPlayer = null;
        }
        releaseMediaPlayer();
        if (dynamics != null) {
            dynamics.release();
            dynamics = null;
        }
        if (mediaSession != null) mediaSession.release();
        if (exoPlayer != null) exoPlayer.release();
        executor.shutdown();
        logExecutor.shutdown();
        screens.clear();
        CrashLog.listener = null;
        if (Build.VERSION.SDK_INT >= 24) {
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        super.onDestroy();
    }

    /** Starts the poll loop, the heartbeat and the periodic ticks, once. */
    private void startLoops() {
        if (active) return;
        active = true;
        pollThread = new Thread(new ServiceTask(this, 0), "StatePoll");
        pollThread.start();
        heartbeatThread = new Thread(new ServiceTask(this, 1), "Heartbeat");
        heartbeatThread.start();
        // Kinds: 3 OBD link and direct mode, 0 location, 1 memory, 2 OBD upload, 4 playback report.
        int[] kinds = new int[]{3, 0, 1, 2, 4};
        for (int kind : kinds) {
            // The memory check first runs after a minute; the others start at once.
            mainHandler.postDelayed(new ServiceTicker(this, kind), kind == 1 ? 60000L : 0L);
        }
    }

    // === Foreground notification ===

    private void startInForeground() {
        Notification notification = buildNotification(summary());
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    @SuppressWarnings("deprecation")
    private Notification buildNotification(String text) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Car screen link", NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                nm.createNotificationChannel(channel);
            }
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this).setPriority(Notification.PRIORITY_LOW);
        }
        Intent open = new Intent(this, StartActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent content = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int icon = getApplicationInfo().icon;
        shownSummary = text;
        return builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_sync)
                .setContentTitle("Car screen")
                .setContentText(text)
                .setContentIntent(content)
                .setOngoing(true)
                .build();
    }

    /** One line for the notification: what the link is doing now. */
    private String summary() {
        if (linked) return "Linked with the phone";
        if (direct) return "Running without the phone";
        return "Looking for the phone";
    }

    private void updateNotification() {
        String text = summary();
        if (text.equals(shownSummary)) return;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(NOTIFICATION_ID, buildNotification(text));
    }

    // ==================================================================================
    // Screens
    // ==================================================================================

    /** Redraws every bound screen; from another thread it is posted to the main thread. */
    public void notifyScreens() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyScreens();
                }
            });
            return;
        }
        syncAliases();
        updateNotification();
        // A copy, so a screen that unbinds while being refreshed does not break the loop.
        List<CarActivity> list = new ArrayList<CarActivity>(screens);
        for (CarActivity activity : list) {
            if (activity.isDestroyed()) {
                screens.remove(activity);
                continue;
            }
            activity.refresh();
        }
    }

    /** Same as notifyScreens, under the name ServiceTask uses. */
    public void render() {
        notifyScreens();
    }

    /**
     * Copies values that callers keep under two Java field names: phoneOutput into
     * notifiedPhoneOutput, the end-report reset that StatusApplier writes as endReportedAlias into
     * endReported, and the rpm.
     */
    private void syncAliases() {
        refreshPinHeader();
        notifiedPhoneOutput = phoneOutput;
        if (endReportedAlias != endReportedAliasSeen) {
            endReported = endReportedAlias;
        }
        endReportedAlias = endReported;
        endReportedAliasSeen = endReportedAlias;
        EngineSimulator sim = engine;
        if (sim != null && sim.running) {
            relayRpm();
            if (!rpmRelayRunning) {
                rpmRelayRunning = true;
                mainHandler.postDelayed(new RpmRelay(), 100L);
            }
        }
    }

    /** Gives the player's stream requests the PIN of the phone in use. */
    private void refreshPinHeader() {
        PhoneLinkFinder link = phoneLink;
        String pin = link != null ? link.savedPin() : "";
        if (pin.equals(headerPin)) return;
        headerPin = pin;
        Map<String, String> headers = new HashMap<String, String>();
        if (pin.length() > 0) headers.put("X-Pin", pin);
        httpFactory.setDefaultRequestProperties(headers);
    }

    private void relayRpm() {
        Double polled = engineRpm;
        rpm = polled != null ? polled : phoneRpm;
    }

    /** Keeps rpm current for the engine simulator while it runs. */
    private final class RpmRelay implements Runnable {
        @Override
        public void run() {
            EngineSimulator sim = engine;
            if (sim == null || !sim.running || !active) {
                rpmRelayRunning = false;
                return;
            }
            relayRpm();
            mainHandler.postDelayed(this, 100L);
        }
    }

    /** Ends the phone session: the screens drop the phone's state and playback stops. */
    public void resetDisplay() {
        reconnecting = false;
        // Without a session (e.g. in direct mode) there is nothing of the phone's to drop; the
        // local radio keeps playing.
        if (!linked) {
            notifyScreens();
            return;
        }
        linked = false;
        disconnects++;
        navState = null;
        routeVersion = 0;
        route = null;
        slowPolling = false;
        // Nothing the phone asked for keeps playing without it.
        releaseMediaPlayer();
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.stop();
            exoPlayer.clearMediaItems();
        }
        streamUrl = null;
        epoch = -1;
        playingState = null;
        phoneOutput = false;
        retryQueued = false;
        endReported = false;
        endReportedAlias = false;
        endReportedAliasSeen = false;
        stopEngine();
        if (phoneAudio != null) phoneAudio.setPlaying(false);
        if (alertPlayer != null) {
            alertPlayer.release();
            alertPlayer = null;
        }
        speaking = false;
        applyVolume();
        notifyScreens();
    }

    /** Same as resetDisplay, under the name ServiceTextTask uses. */
    public void reset() {
        resetDisplay();
    }

    // === Kotlin names of the link fields ===

    public boolean getScreenShown() {
        return linked;
    }

    public String getErrorText() {
        return statusText;
    }

    public void setErrorText(String text) {
        statusText = text;
    }

    /** The state JSON, read by the heartbeat for heartbeatMisses. */
    public JSONObject getConfig() {
        return navState;
    }

    public JSONObject getStateJson() {
        return navState;
    }

    public Object getCurrentState() {
        return navState;
    }

    // ==================================================================================
    // Phone link
    // ==================================================================================

    public PhoneLinkFinder getPhoneLink() {
        return phoneLink;
    }

    /** The phone's base URL and PIN, as the update download reads them. */
    public PhoneInfo phoneLink() {
        return new PhoneInfo();
    }

    public final class PhoneInfo {
        /** Base URL of the phone server, null while no phone is found. */
        public String getBaseUrl() {
            PhoneLinkFinder link = phoneLink;
            return link != null ? link.gatewayUrl : null;
        }

        public String pin() {
            PhoneLinkFinder link = phoneLink;
            return link != null ? link.savedPin() : "";
        }
    }

    /** True while the unit has a Wi-Fi (or wired) network, the only way to the phone. */
    public boolean isOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                if (caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Network check failed: " + e.getMessage());
        }
        return false;
    }

    /** The phone app is not listening: the connection was refused somewhere in the cause chain. */
    public static boolean isConnectionRefused(Throwable e) {
        Throwable t = e;
        int depth = 0;
        while (t != null && depth < 10) {
            if (t instanceof ConnectException) return true;
            String m = t.getMessage();
            if (m != null && (m.contains("ECONNREFUSED") || m.toLowerCase(Locale.ROOT).contains("connection refused"))) return true;
            t = t.getCause();
            depth++;
        }
        return false;
    }

    /**
     * Parses a GET /nav/route reply into (version, points). Points come as [lat, lon] arrays,
     * {lat, lon|lng} objects or an encoded "polyline".
     */
    public static I0.b_2 parseRoute(JSONObject route) {
        int version = route.optInt("version", route.optInt("routeVersion", 0));
        List<LatLng> points = new ArrayList<LatLng>();
        JSONArray list = route.optJSONArray("points");
        if (list == null) list = route.optJSONArray("route");
        if (list == null) list = route.optJSONArray("coordinates");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                Object item = list.opt(i);
                double lat = Double.NaN;
                double lon = Double.NaN;
                if (item instanceof JSONArray) {
                    lat = ((JSONArray) item).optDouble(0);
                    lon = ((JSONArray) item).optDouble(1);
                } else if (item instanceof JSONObject) {
                    JSONObject p = (JSONObject) item;
                    lat = p.optDouble("lat");
                    lon = p.has("lon") ? p.optDouble("lon") : p.optDouble("lng");
                }
                if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
                    points.add(new LatLng(lat, lon));
                }
            }
        } else {
            String polyline = route.optString("polyline", "");
            if (polyline.length() > 0) decodePolyline(polyline, points);
        }
        return new I0.b_2(Integer.valueOf(version), points);
    }

    /** Google encoded polyline, precision 1e-5. */
    private static void decodePolyline(String encoded, List<LatLng> out) {
        int index = 0;
        int lat = 0;
        int lon = 0;
        while (index < encoded.length()) {
            int[] value = new int[2];
            for (int k = 0; k < 2; k++) {
                int shift = 0;
                int result = 0;
                int b;
                do {
                    if (index >= encoded.length()) return;
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                value[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += value[0];
            lon += value[1];
            out.add(new LatLng(lat / 1e5, lon / 1e5));
        }
    }

    /** One line for the alive and memory logs. */
    public static String describeState(ScreenService s) {
        String link = s.linked ? "linked" : (s.direct ? "direct" : "searching");
        PhoneLinkFinder finder = s.phoneLink;
        String gateway = finder != null && finder.gatewayUrl != null ? PhoneLinkFinder.hostOf(finder.gatewayUrl) : "none";
        JSONObject state = s.navState;
        String shownLayout = s.direct ? s.layout : (state != null ? state.optString("layout", "?") : "-");
        return link + ", phone " + gateway + ", layout " + shownLayout + ", screens " + s.screens.size()
                + ", stream " + (s.streamUrl != null ? "yes" : "no") + ", refused " + s.refusedCount;
    }

    // === Task 16 and 17 of ServiceTask: playback retries ===

    /** Direct-mode radio wanted: a failed radio is retried (ServiceTask 16). */
    public boolean getDirectRadioWanted() {
        return direct && radioWanted;
    }

    /** The player stopped without being asked to: nothing plays or it went idle. */
    public boolean getPlayerStopped() {
        if (exoPlayer == null) return false;
        int state = exoPlayer.getPlaybackState();
        return state == Player.STATE_IDLE || state == Player.STATE_ENDED;
    }

    /** Restarts the local radio. */
    public void restartRadio() {
        lookUpRadio();
    }

    // ==================================================================================
    // Commands and reports to the phone
    // ==================================================================================

    public void post(String path) {
        post(path, null, null, DEFAULT_TIMEOUT_MS);
    }

    public void post(String path, JSONObject body) {
        post(path, body, null, DEFAULT_TIMEOUT_MS);
    }

    public void post(String path, JSONObject body, Function2<? super String, ? super String, ?> callback) {
        post(path, body, callback, DEFAULT_TIMEOUT_MS);
    }

    /**
     * POSTs body to the phone on the executor. The request counter goes up now and again when the
     * command is done, so state fetched meanwhile leaves the music alone; the callback gets
     * (reply, error) on the main thread.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void post(String path, JSONObject body, Function2<? super String, ? super String, ?> callback, int timeoutMs) {
        JSONObject json = body != null ? body : new JSONObject();
        pendingRequests.incrementAndGet();
        executor.execute(new CommandTask(this, path, json, timeoutMs, (Function2) callback, 2));
    }

    /** Java form of post with defaults: mask bit 2 = body, 4 = callback, 8 = timeout left out. */
    public static void post$default(ScreenService s, String path, JSONObject body, Function2<? super String, ? super String, ?> callback, int mask) {
        s.post(path, (mask & 2) != 0 ? null : body, (mask & 4) != 0 ? null : callback, DEFAULT_TIMEOUT_MS);
    }

    public static void post(ScreenService s, String path, JSONObject body, Function2<? super String, ? super String, ?> callback, int mask) {
        post$default(s, path, body, callback, mask);
    }

    /**
     * Music command (next, prev, pause, resume, seek) to the phone; extra fills the body. In direct
     * mode it drives the local radio instead.
     */
    public void handleCommand(String action, Function1<? super JSONObject, Unit> extra) {
        handleCommand(action, (Object) extra);
    }

    public void handleCommand(String action, Object extra) {
        if (direct) {
            handleLocalCommand(action);
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("action", action);
        } catch (JSONException ignored) {
        }
        fillBody(extra, body);
        // Pause and resume act on the unit at once; the phone's next state confirms them.
        if (!phoneOutput) {
            if ("pause".equals(action)) {
                if (exoPlayer != null) exoPlayer.setPlayWhenReady(false);
                setPlaying(false);
                playingState = Boolean.FALSE;
            } else if ("resume".equals(action) && streamUrl != null) {
                if (streamUrl.equals(mediaUrl)) {
                    setPlaying(true);
                } else if (exoPlayer != null) {
                    exoPlayer.setPlayWhenReady(true);
                }
                playingState = Boolean.TRUE;
            }
        }
        post("/cmd", body);
        notifyScreens();
    }

    public void sendMediaCommand(String action, Function1<? super JSONObject, Unit> extra) {
        handleCommand(action, (Object) extra);
    }

    public void sendMediaCommand(String action, Object extra) {
        handleCommand(action, extra);
    }

    /** Runs a body-filling function on body; it is a Kotlin function or one of the app's. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void fillBody(Object extra, JSONObject body) {
        if (extra instanceof Function1) {
            ((Function1) extra).invoke(body);
        } else if (extra instanceof Function1) {
            ((Function1) extra).invoke(body);
        }
    }

    /** Playback report to the phone (POST /report); a final one also wakes the poll loop. */
    public void postState(boolean fin) {
        if (!linked || exoPlayer == null) return;
        JSONObject report = new JSONObject();
        try {
            MediaPlayer mp = mediaPlayer;
            long position;
            long duration;
            boolean nowPlaying;
            String state;
            if (mp != null && mediaPrepared && streamUrl != null && streamUrl.equals(mediaUrl)) {
                position = mp.getCurrentPosition();
                duration = mp.getDuration();
                nowPlaying = mp.isPlaying();
                state = completionHandled ? "ended" : "ready";
            } else {
                position = exoPlayer.getCurrentPosition();
                duration = exoPlayer.getDuration();
                nowPlaying = exoPlayer.isPlaying();
                state = stateName(exoPlayer.getPlaybackState());
            }
            report.put("stream", streamUrl != null ? streamUrl : JSONObject.NULL);
            report.put("epoch", epoch);
            report.put("positionMs", Math.max(0L, position));
            if (duration >= 0) report.put("durationMs", duration);
            report.put("playing", nowPlaying);
            report.put("state", fin ? "ended" : state);
            report.put("final", fin);
        } catch (Exception e) {
            Log.w(TAG, "Report not built: " + e.getMessage());
            return;
        }
        executor.execute(new ReportTask(this, report, fin));
    }

    private static String stateName(int state) {
        switch (state) {
            case Player.STATE_BUFFERING:
                return "buffering";
            case Player.STATE_READY:
                return "ready";
            case Player.STATE_ENDED:
                return "ended";
            default:
                return "idle";
        }
    }

    // ==================================================================================
    // Local state (no phone)
    // ==================================================================================

    /** The state the screens show in direct mode: layout, OBD, local radio and photos. */
    public JSONObject buildStatus(long nowElapsed) {
        JSONObject state = new JSONObject();
        try {
            state.put("direct", true);
            state.put("layout", layout);
            state.put("since", Math.max(0L, nowElapsed - startTime));
            state.put("online", internetReachable);
            JSONObject obd = getObdController().buildStatusJson();
            state.put("obd", obd);
            if (obd.has("mileage")) state.put("mileage", obd.optInt("mileage"));
            JSONObject music = new JSONObject();
            music.put("playing", radioWanted);
            music.put("output", "unit");
            music.put("volume", volume);
            // The radio's current track, as RadioResultTask found it.
            Object track = nowPlaying;
            if (track instanceof LiveTrack) {
                LiveTrack live = (LiveTrack) track;
                JSONObject item = new JSONObject().put("id", live.getId()).put("title", live.getTitle())
                        .put("artist", live.getPerformedBy()).put("radio", true);
                if (live.getThumbUrl() != null) item.put("art", live.getThumbUrl());
                if (live.getDurationSec() > 0) item.put("durationMs", live.getDurationSec() * 1000L);
                music.put("item", item);
            } else if (radioWanted) {
                music.put("item", new JSONObject().put("title", "Radio").put("artist", artist).put("radio", true));
            }
            state.put("music", music);
            state.put("photos", new JSONArray(photoList));
        } catch (JSONException e) {
            Log.w(TAG, "Local state: " + e.getMessage());
        }
        return state;
    }

    /** Local radio: pause, resume (play), next/prev (look the station up again). */
    public void handleLocalCommand(String action) {
        if ("pause".equals(action) || "stop".equals(action)) {
            radioWanted = false;
            if (exoPlayer != null) exoPlayer.setPlayWhenReady(false);
        } else if ("resume".equals(action) || "play".equals(action)) {
            radioWanted = true;
            lookUpRadio();
        } else if (("next".equals(action) || "prev".equals(action)) && radioWanted) {
            lookUpRadio();
        }
        notifyScreens();
    }

    /** Looks the radio station up on a thread; RadioResultTask starts it if still current. */
    public void lookUpRadio() {
        radioGeneration++;
        RadioStation.base = getSharedPreferences("link", 0).getString("radioUrl", RadioStation.base);
        new Thread(new FocusDispatcher(radioGeneration, 1, this), "RadioLookup").start();
    }

    /** Bundled or saved start-screen pictures, one per slot that has one. */
    public List<String> getPhotoPaths() {
        List<String> paths = new ArrayList<String>();
        for (int slot = 0; slot < 12; slot++) {
            try {
                String path = b_2.slotPictureUri(this, slot);
                if (path != null) paths.add(path);
            } catch (Exception e) {
                break;
            }
        }
        return paths;
    }

    /** The OBD adapter scan that the car screen runs every 8 s while pairing. */
    public ObdAdapterScan obdAdapterScan() {
        return new ObdAdapterScan();
    }

    public final class ObdAdapterScan {
        /**
         * Lists the OBD adapters the unit can reach:
         * (label, target) pairs with targets "usb:device" and "bt:address".
         */
        public List<Pair<String, String>> listAdapters() {
            List<Pair<String, String>> found = new ArrayList<Pair<String, String>>();
            for (Object entry : b_2.listUsbSerialDevices(ScreenService.this)) {
                I0.b_2 usb = (I0.b_2) entry;
                found.add(new Pair<String, String>(String.valueOf(usb.g), "usb:" + usb.h));
            }
            if (Build.VERSION.SDK_INT < 31 || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                try {
                    BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter adapter = bm != null ? bm.getAdapter() : null;
                    if (adapter != null && adapter.isEnabled()) {
                        for (BluetoothDevice device : adapter.getBondedDevices()) {
                            String name = device.getName();
                            found.add(new Pair<String, String>(name != null ? name : device.getAddress(), "bt:" + device.getAddress()));
                        }
                    }
                } catch (SecurityException e) {
                    Log.w(TAG, "Bluetooth list refused: " + e.getMessage());
                }
            }
            return found;
        }
    }

    // ==================================================================================
    // Music player
    // ==================================================================================

    /** The player for the phone's music and the local radio. */
    public ExoPlayer getPlayer() {
        return exoPlayer;
    }

    /** Music plays (or is meant to): the radio in direct mode, else the phone's item. */
    public boolean isPlaying() {
        if (direct) return radioWanted;
        if (phoneOutput) {
            JSONObject state = navState;
            JSONObject music = state != null ? state.optJSONObject("music") : null;
            return music != null && music.optBoolean("playing");
        }
        Boolean wanted = playingState;
        if (wanted != null) return wanted.booleanValue();
        return exoPlayer != null && exoPlayer.isPlaying();
    }

    /** Player volume from volume, mute, duck and speech: 100 % volume ducked under speech is 25 %. */
    public void applyVolume() {
        float level = muted ? 0f : Math.max(0, Math.min(100, volume)) / 100f;
        if (ducked) level *= 0.3f;
        if (speaking) level *= 0.25f;
        if (exoPlayer != null) exoPlayer.setVolume(level);
        MediaPlayer mp = mediaPlayer;
        if (mp != null) {
            try {
                mp.setVolume(level, level);
            } catch (IllegalStateException ignored) {
            }
        }
        // Phone audio keeps its own level; only spoken directions duck it.
        if (phoneAudio != null) phoneAudio.volume = speaking ? 0.25f : 1f;
    }

    /** Volume bar: applied at once, sent to the phone when the finger lifts. */
    public void setVolume(int level, boolean commit) {
        volume = Math.max(0, Math.min(100, level));
        applyVolume();
        if (commit && linked) {
            try {
                post("/cmd", new JSONObject().put("action", "volume").put("value", volume));
            } catch (JSONException ignored) {
            }
        }
    }

    /** Plays or pauses the unit's own MediaPlayer, when one plays the stream. */
    public void setPlaying(boolean play) {
        MediaPlayer mp = mediaPlayer;
        if (mp == null || !mediaPrepared) return;
        try {
            if (play && !mp.isPlaying()) {
                mp.start();
            } else if (!play && mp.isPlaying()) {
                mp.pause();
            }
        } catch (IllegalStateException e) {
            Log.w(TAG, "Own player: " + e.getMessage());
        }
    }

    public void releaseMediaPlayer() {
        MediaPlayer mp = mediaPlayer;
        mediaPlayer = null;
        mediaPrepared = false;
        completionHandled = false;
        mediaUrl = null;
        if (mp != null) {
            try {
                mp.release();
            } catch (Exception ignored) {
            }
        }
    }

    // ==================================================================================
    // Speech
    // ==================================================================================

    /** An announcement ended: the music comes back up. */
    public void onSpeechEnded() {
        applyVolume();
        notifyScreens();
    }

    // ==================================================================================
    // Location
    // ==================================================================================

    /** Registers for GPS and network fixes once; LocationUpdateListener keeps the better one. */
    public void startLocationUpdates() {
        if (locationListener != null) return;
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "No location permission; the car position is not sent");
            return;
        }
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return;
        LocationUpdateListener listener = new LocationUpdateListener(this);
        boolean any = false;
        String[] providers = new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        for (String provider : providers) {
            try {
                if (lm.getAllProviders().contains(provider)) {
                    lm.requestLocationUpdates(provider, 1000L, 0f, listener, Looper.getMainLooper());
                    any = true;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w(TAG, "Location " + provider + ": " + e.getMessage());
            }
        }
        if (any) locationListener = listener;
    }

    private void stopLocationUpdates() {
        LocationUpdateListener listener = locationListener;
        locationListener = null;
        if (listener == null) return;
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) lm.removeUpdates(listener);
        } catch (Exception ignored) {
        }
    }

    /** The car's fix for POST /carfix, or null without a fix from the last minute. */
    public JSONObject buildLocationJson() {
        Location loc = lastLocation;
        if (loc == null) return null;
        long ageMs = (SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos()) / 1000000L;
        if (ageMs > 60000L) return null;
        try {
            JSONObject fix = new JSONObject().put("lat", loc.getLatitude()).put("lon", loc.getLongitude())
                    .put("time", loc.getTime()).put("ageMs", Math.max(0L, ageMs)).put("provider", loc.getProvider());
            if (loc.hasAccuracy()) fix.put("accuracy", (double) loc.getAccuracy());
            if (loc.hasSpeed()) fix.put("speed", (double) loc.getSpeed());
            if (loc.hasBearing()) fix.put("bearing", (double) loc.getBearing());
            if (loc.hasAltitude()) fix.put("altitude", loc.getAltitude());
            return fix;
        } catch (JSONException e) {
            return null;
        }
    }

    // ==================================================================================
    // OBD
    // ==================================================================================

    /** The OBD controller (adapter link, readings, dialogs), made on first use. */
    public synchronized ObdController getObdController() {
        if (obdController == null) {
            obdController = (ObdController) new ScreenTask(this, 1).invoke();
        }
        return obdController;
    }

    /** The OBD adapter picker, as the settings button opens it. */
    public ObdPicker obdPicker() {
        return new ObdPicker();
    }

    public final class ObdPicker {
        public void show(Activity activity) {
            getObdController().showDevicePicker(activity);
        }
    }

    // ==================================================================================
    // Engine sound
    // ==================================================================================

    public boolean getEngineLoopRunning() {
        return enginePolling;
    }

    public void setEngineLoopRunning(boolean running) {
        enginePolling = running;
    }

    /** Non-null while an engine simulator exists; the /engine poll runs while it is enabled. */
    public EngineWatch getEngineWatch() {
        return engine != null ? engineWatch : null;
    }

    public final class EngineWatch {
        public boolean getEnabled() {
            EngineSimulator sim = engine;
            return sim != null && sim.running;
        }
    }

    /**
     * The car's own rpm from the OBD adapter; while it is connected and fresh the engine sound
     * follows it rather than the phone's.
     */
    public final class EngineSensor {
        public final Reader reader = new Reader();

        public boolean isConnected() {
            return getObdController().isObdConnected();
        }

        public final class Reader {
            /** Set while the engine poll uses this reading. */
            public volatile boolean active;

            public Double getRpm() {
                ObdLink link = getObdController().obdLink;
                return link != null ? link.rpm : null;
            }

            /** elapsedRealtime of the reading. */
            public long getRpmTime() {
                ObdLink link = getObdController().obdLink;
                return link != null ? link.rpmAt : 0L;
            }
        }
    }

    /** Stops the engine sound; the /engine poll ends with it. */
    public void stopEngine() {
        EngineSimulator sim = engine;
        if (sim != null && sim.running) {
            sim.running = false;
            Thread thread = sim.thread;
            if (thread != null) thread.interrupt();
            sim.thread = null;
        }
        engineRpm = null;
        phoneRpm = null;
        rpm = null;
    }

    // ==================================================================================
    // Web share
    // ==================================================================================

    /** Starts or stops the web share server; returns its address while it runs. */
    public String setWebShare(boolean on) {
        WebShareServer server = webServer;
        if (server == null) return null;
        if (!on) {
            server.stop();
            return null;
        }
        try {
            if (!server.isRunning()) server.start();
        } catch (Exception e) {
            log("warn", "web share not started: " + e);
            return null;
        }
        String host = shareAddress();
        return host != null ? "http://" + host + ":" + server.port + "/" : null;
    }

    /** IPv4 address of the Wi-Fi or hotspot interface; mobile data interfaces are skipped. */
    private static String shareAddress() {
        try {
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            String fallback = null;
            while (all != null && all.hasMoreElements()) {
                NetworkInterface nif = all.nextElement();
                if (!nif.isUp() || nif.isLoopback()) continue;
                String name = nif.getName();
                boolean mobile = false;
                for (Object prefix : WebShareServer.tetherInterfaces) {
                    if (name.startsWith((String) prefix)) mobile = true;
                }
                if (mobile) continue;
                Enumeration<InetAddress> addresses = nif.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        if (name.startsWith("wlan") || name.startsWith("ap") || name.startsWith("swlan")) {
                            return address.getHostAddress();
                        }
                        if (fallback == null) fallback = address.getHostAddress();
                    }
                }
            }
            return fallback;
        } catch (Exception e) {
            return null;
        }
    }

    /** The web page (assets/web/index.html), read once. */
    public synchronized byte[] getPageBytes() {
        if (pageCache == null) {
            try {
                pageCache = (byte[]) new ScreenTask(this, 6).invoke();
            } catch (Exception e) {
                Log.w(TAG, "Web page missing: " + e.getMessage());
                return "<html><body>Car dashboard page missing</body></html>".getBytes();
            }
        }
        return pageCache;
    }

    // ==================================================================================
    // Diagnostics
    // ==================================================================================

    /** Logs locally and, while a phone is known, uploads the line (and a stored crash) to /log. */
    public void log(String level, String text) {
        if ("error".equals(level)) {
            Log.e(TAG, text);
        } else if ("warn".equals(level)) {
            Log.w(TAG, text);
        } else {
            Log.i(TAG, text);
        }
        PhoneLinkFinder link = phoneLink;
        if (link == null || link.gatewayUrl == null || logExecutor.isShutdown()) return;
        SharedPreferences prefs = getSharedPreferences("link", 0);
        String crash = prefs.getString("crash", null);
        logExecutor.execute(new TaskRunnable(crash, this, prefs, level, text, 2));
    }

    /** Names the service's worker threads. */
    private static final class NamedThreads implements ThreadFactory {
        private final String name;

        NamedThreads(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        }
    }
}
