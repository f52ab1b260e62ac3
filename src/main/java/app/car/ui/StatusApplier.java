/*
 * Applies one status object from the phone to ScreenService in a fixed order. It ends direct
 * playback, then stores OBD tiles, the mileage threshold, dash order and settings, and merges
 * local OBD readings before keeping the result as navState. Next it settles the pending selection,
 * drives the engine simulator and phone audio, and handles a navigation announcement. For the
 * newest even request it syncs volume, dynamics processing and playback, and notifyScreens runs
 * last. Later steps read earlier results, such as whether the simulator is running and the
 * streamUrl cleared on leaving direct mode.
 */
package app.car.ui;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.audiofx.DynamicsProcessing;
import android.net.Uri;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import androidx.media3.common.BasePlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayerImpl;

import com.obtevan.kalaamscar.screen.ScreenService;

import app.car.CarSpec;
import app.car.EngineSimulator;
import app.worker.BackgroundTask;
import obd.ObdLink;
import player.render.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StatusApplier implements Runnable {
    public final ScreenService service;
    public final JSONObject status;
    /**
     * Request number; music is applied only when it equals pendingRequests at run time.
     */
    public final int seq;
    /**
     * Compared with routeVersion when no selection arrives; a mismatch clears routeVersion to -1.
     */
    public final int expectedId;
    /**
     * Optional selection whose g field gives the new routeVersion and whose h field gives the item
     * list.
     */
    public final I0.b_2 selection;

    public StatusApplier(ScreenService screenService, JSONObject jSONObject, int seq, int expectedId, I0.b_2 selection) {
        this.service = screenService;
        this.status = jSONObject;
        this.seq = seq;
        this.expectedId = expectedId;
        this.selection = selection;
    }

    @Override
    public final void run() {
        try {
            JSONArray tiles;
            String audio;
            ScreenService screenService = this.service;
            JSONObject state = this.status;
            int requestSeq = this.seq;
            int expected = this.expectedId;
            I0.b_2 chosen = this.selection;

            screenService.linked = true;
            // The first status after direct mode stops local playback and bumps radioGeneration. The
            // player calls sit in their own try, so a player failure cannot abort the status.
            // Clearing streamUrl makes the next music item count as a new stream and load afresh.
            if (screenService.direct) {
                screenService.direct = false;
                screenService.radioWanted = false;
                screenService.nowPlaying = null;
                screenService.artist = "";
                screenService.radioGeneration++;
                try {
                    screenService.getPlayer().setPlayWhenReady(false);
                    screenService.getPlayer().stop();
                    screenService.getPlayer().clearMediaItems();
                } catch (Exception ignored) {
                }
                screenService.streamUrl = null;
            }
            JSONObject obd = state.optJSONObject("obd");
            // Only a non-empty tile array replaces the saved tiles, so an empty or missing array
            // keeps the previous list.
            if (obd != null && (tiles = obd.optJSONArray("tiles")) != null && tiles.length() > 0) {
                DeviceInfo companion = ObdLink.Companion;
                IntRange range = RangesKt.until(0, tiles.length());
                ArrayList tileIds = new ArrayList(CollectionsKt.collectionSizeOrDefault(range, 10));
                IntIterator it = range.iterator();
                while (it.hasNext()) {
                    // optString yields an empty string for a tile without an id, so such a tile
                    // still takes a slot in the saved list.
                    String id = tiles.getJSONObject(it.nextInt()).optString("id");
                    tileIds.add(id);
                }
                DeviceInfo.saveTiles(screenService, tileIds);
            }
            if (state.has("minMileage")) {
                DeviceInfo companion = ObdLink.Companion;
                int minMileage = state.optInt("minMileage");
                // This value can be overwritten below when obd.settings arrives with changed
                // content, because that write comes later in the same run.
                screenService.getSharedPreferences("obd", 0).edit().putInt("minMileage", RangesKt.coerceIn(minMileage, 0, 30)).apply();
            }
            String dashOrder = state.optString("dashOrder");
            Intrinsics.checkNotNull(dashOrder);
            // optString returns an empty string for a missing key, so an absent or empty dashOrder
            // leaves the stored order alone; an equal one is not rewritten.
            if (dashOrder.length() <= 0) {
                dashOrder = null;
            }
            if (dashOrder != null) {
                SharedPreferences linkPrefs = screenService.getSharedPreferences("link", 0);
                if (!Intrinsics.areEqual(linkPrefs.getString("dashOrder", ""), dashOrder)) {
                    linkPrefs.edit().putString("dashOrder", dashOrder).apply();
                }
            }
            JSONObject obdSection = state.optJSONObject("obd");
            if (obdSection != null) {
                JSONObject settings = obdSection.optJSONObject("settings");
                if (settings != null) {
                    DeviceInfo companion = ObdLink.Companion;
                    String settingsJson = settings.toString();
                    Intrinsics.checkNotNullExpressionValue(settingsJson, "toString(...)");
                    // Only rewrite the stored settings when the phone sent different ones.
                    if (!Intrinsics.areEqual(screenService.getSharedPreferences("obd", 0).getString("kept", null), settingsJson)) {
                        SharedPreferences obdPrefs = screenService.getSharedPreferences("obd", 0);
                        // Every key falls back to the value already stored, read through
                        // DeviceInfo, so a settings object that omits a key keeps that setting.
                        // kept holds the raw JSON for the next comparison.
                        obdPrefs.edit().putString("kept", settingsJson).putString("dialStyle", settings.optString("dialStyle", DeviceInfo.dialStyle(screenService))).putInt("maxSpeed", settings.optInt("maxSpeed", DeviceInfo.maxSpeed(screenService))).putInt("speedOk", settings.optInt("speedOk", DeviceInfo.speedOk(screenService))).putInt("speedBad", settings.optInt("speedBad", DeviceInfo.speedBad(screenService))).putInt("minMileage", settings.optInt("minMileage", DeviceInfo.minMileage(screenService))).putInt("colourOk", settings.optInt("colourOk", DeviceInfo.colourOk(screenService))).putInt("colourBad", settings.optInt("colourBad", DeviceInfo.colourBad(screenService))).putBoolean("steady", settings.optBoolean("steady", DeviceInfo.steady(screenService))).putBoolean("beep", settings.optBoolean("beep", DeviceInfo.beep(screenService))).putFloat("litres", (float) settings.optDouble("litres", (double) DeviceInfo.litres(screenService))).apply();
                    }
                }
            }
            // With the local OBD link connected, the phone's obd section is replaced by local
            // readings before storing; the tiles and settings above were already read from the
            // phone's copy. Mileage is rounded, so 12345.6 becomes 12346.
            if (screenService.getObdController().isConnected()) {
                state.put("obd", screenService.getObdController().toJson());
                Number mileage = screenService.getObdController().readings.mileage;
                if (mileage != null) {
                    state.put("mileage", (int) Math.round(mileage.doubleValue()));
                }
            }
            screenService.navState = state;
            // A selection sets routeVersion and the route, with an empty list stored as null. Without
            // one, routeVersion survives only if it equals expectedId, so routeVersion 7 with expectedId
            // 5 becomes -1.
            if (chosen != null) {
                screenService.routeVersion = ((Number) chosen.g).intValue();
                List items = (List) chosen.h;
                if (items.isEmpty()) {
                    items = null;
                }
                screenService.route = items;
            } else {
                int pendingId = screenService.routeVersion;
                if (expected != pendingId) {
                    screenService.routeVersion = -1;
                }
            }
            // A missing light key reads as false.
            screenService.slowPolling = state.optBoolean("light");
            JSONObject engine = state.optJSONObject("engine");
            Double rpm = null;
            // A missing engine object or on set to false stops the heartbeat. Otherwise
            // phoneRpm takes the rpm value, or null when rpm is absent.
            if (engine == null || !engine.optBoolean("on")) {
                screenService.stopEngine();
            } else {
                if (engine.has("rpm")) {
                    rpm = Double.valueOf(engine.optDouble("rpm"));
                }
                screenService.phoneRpm = rpm;
                if (screenService.engine == null) {
                    // The simulator is created once and reused, so later statuses only swap its
                    // car.
                    screenService.engine = new EngineSimulator(new ScreenTask(screenService, 2));
                }
                EngineSimulator engineSimulator = screenService.engine;
                List cars = EngineSimulator.cars;
                // The car index comes from engine.car, default 0, and is passed to RangesKt.coerceIn with 0
                // and the last list index as bounds.
                CarSpec carSpec = (CarSpec) cars.get(RangesKt.coerceIn(engine.optInt("car", 0), 0, cars.size() - 1));
                Intrinsics.checkNotNullParameter(carSpec, "<set-?>");
                engineSimulator.car = carSpec;
                // Start the engine sound and the engine poll once.
                if (!engineSimulator.running) {
                    if (!engineSimulator.running) {
                        engineSimulator.running = true;
                        Thread thread = new Thread(new BackgroundTask(7, engineSimulator), "EngineSound");
                        thread.start();
                        engineSimulator.thread = thread;
                    }
                    // enginePolling stops a second EnginePoll thread from being started once one
                    // has been.
                    if (!screenService.enginePolling) {
                        screenService.enginePolling = true;
                        new Thread(new ServiceTask(screenService, 13), "EnginePoll").start();
                    }
                }
            }
            PhoneAudioStream phoneAudio = screenService.phoneAudio;
            if (phoneAudio == null) {
                Intrinsics.throwUninitializedPropertyAccessException("phoneAudio");
                // phoneAudio must be initialized before any status is applied, or
                // UninitializedPropertyAccessException is thrown here.
                throw null;
            }
            EngineSimulator simulator = screenService.engine;
            // Phone audio is enabled only when the status asks for it and the engine sound is not
            // running. For example, phoneAudio true with a running simulator gives false.
            boolean phoneSpeaks = state.optBoolean("phoneAudio") && (simulator == null || !simulator.running);
            phoneAudio.setEnabled(phoneSpeaks);
            JSONObject nav = state.optJSONObject("nav");
            JSONObject announce = nav != null ? nav.optJSONObject("announce") : null;
            String announceId = announce != null ? announce.optString("id") : null;
            // Each announcement is handled once per id. label holds the last id taken and is set
            // before speaking, so the same announcement repeated in later statuses is skipped. The
            // text must pass the StringsKt.isBlank check, and an empty audio path counts as none.
            if (announceId != null) {
                String text = announce.optString("text");
                if (!announceId.equals(screenService.lastSpokenId)) {
                    Intrinsics.checkNotNull(text);
                    if (!StringsKt.isBlank(text)) {
                        String audioPath = announce.optString("audio");
                        Intrinsics.checkNotNull(audioPath);
                        if (audioPath.length() <= 0) {
                            audio = null;
                        } else {
                            audio = audioPath;
                        }
                        // Speak locally when a text-to-speech engine exists, else play the phone's audio.
                        if (screenService.ttsReady || audio != null) {
                            screenService.lastSpokenId = announceId;
                            // When ready is set, the id is still recorded but nothing is spoken.
                            // Otherwise the volume is lowered first and restored directly when
                            // there is no base URL or when starting playback throws.
                            if (!screenService.voiceMuted) {
                                screenService.speaking = true;
                                screenService.applyVolume();
                                if (screenService.ttsReady) {
                                    TextToSpeech textToSpeech = screenService.tts;
                                    if (textToSpeech != null) {
                                        // Queue mode 0 flushes anything still being spoken, and
                                        // the announcement id becomes the utterance id passed to
                                        // SpeechListener.
                                        textToSpeech.speak(text, 0, null, announceId);
                                    }
                                } else {
                                    Intrinsics.checkNotNull(audio);
                                    String baseUrl = screenService.getPhoneLink().gatewayUrl;
                                    if (baseUrl == null) {
                                        screenService.speaking = false;
                                        screenService.applyVolume();
                                    } else {
                                        MediaPlayer alertPlayer = null;
                                        try {
                                            MediaPlayer previous = screenService.alertPlayer;
                                            if (previous != null) {
                                                // Releasing the previous alert player first leaves
                                                // at most one announcement player alive.
                                                previous.release();
                                            }
                                            alertPlayer = new MediaPlayer();
                                            // Stream type 3 is the music stream; the PIN header is
                                            // added only when the PIN is non-empty.
                                            alertPlayer.setAudioStreamType(3);
                                            HashMap headers = new HashMap();
                                            String pin = screenService.getPhoneLink().getPin();
                                            if (pin.length() <= 0) {
                                                pin = null;
                                            }
                                            if (pin != null) {
                                                headers.put("X-Pin", pin);
                                            }
                                            alertPlayer.setDataSource(screenService, Uri.parse(baseUrl.concat(audio)), headers);
                                            alertPlayer.setOnPreparedListener(new PlaybackStarter());
                                            // The same ScreenTask kind 6 runs on completion and on
                                            // error, so both endings share one path;
                                            // PlaybackStarter starts playback once prepareAsync
                                            // finishes.
                                            ScreenTask screenTask = new ScreenTask(screenService, 6, false);
                                            alertPlayer.setOnCompletionListener(new PlaybackCompletionListener(screenTask));
                                            alertPlayer.setOnErrorListener(new PlaybackErrorListener(screenTask));
                                            alertPlayer.prepareAsync();
                                            screenService.alertPlayer = alertPlayer;
                                        } catch (Exception e) {
                                            // A player that failed to set up is released, not left open.
                                            if (alertPlayer != null) alertPlayer.release();
                                            screenService.speaking = false;
                                            screenService.applyVolume();
                                            screenService.log("warn", "spoken direction: " + e);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Music state is only taken from the latest even-numbered request.
            if (requestSeq == screenService.pendingRequests.get() && requestSeq % 2 == 0) {
                // Checking against pendingRequests drops replies to older requests, so seq 4
                // applies while the counter is 4 but not after it moves to 6. Without a base URL
                // the whole music section is ignored.
                JSONObject music = state.optJSONObject("music");
                if (music != null) {
                    String baseUrl = screenService.getPhoneLink().gatewayUrl;
                    if (baseUrl != null) {
                        screenService.muted = music.optBoolean("muted");
                        screenService.ducked = music.optBoolean("ducked");
                        // Volume defaults to 100 when the key is missing.
                        screenService.volume = music.optInt("volume", 100);
                        screenService.applyVolume();
                        screenService.levellerWanted = music.optBoolean("even");
                        if (!android.support.v4.media.session.b_2.lowMemoryDevice) {
                            // DynamicsProcessing exists from API level 28, and nothing is set up
                            // while the player's audio session id is 0.
                            if (Build.VERSION.SDK_INT >= 28) {
                                ExoPlayerImpl playerImpl = (ExoPlayerImpl) screenService.getPlayer();
                                playerImpl.verifyApplicationThread();
                                int sessionId = playerImpl.getAudioSessionId();
                                if (sessionId != 0) {
                                    try {
                                        if (!screenService.levellerWanted) {
                                            // When loaded is false, any existing processing goes
                                            // to o.Leveller.disable and stays assigned for later reuse.
                                            DynamicsProcessing dynamics = screenService.dynamics;
                                            if (dynamics != null) {
                                                o.Leveller.disable(dynamics);
                                            }
                                        } else {
                                            DynamicsProcessing current = screenService.dynamics;
                                            // Processing is rebuilt when none exists or the
                                            // player's session differs from the one recorded in
                                            // mode. The old instance is released first, and the
                                            // loop sets the band and limiter for channels 0 and 1.
                                            if (current == null || screenService.levellerSession != sessionId) {
                                                if (current != null) {
                                                    current.release();
                                                }
                                                DynamicsProcessing.Config config = o.Leveller.configBuilder().build();
                                                DynamicsProcessing processing = o.Leveller.create(sessionId, config);
                                                for (int channel = 0; channel < 2; channel++) {
                                                    DynamicsProcessing.MbcBand band = o.Leveller.mbcBand(processing, channel);
                                                    o.Leveller.setAttack(band);
                                                    o.Leveller.setRelease(band);
                                                    o.Leveller.setRatio(band);
                                                    o.Leveller.setThreshold(band);
                                                    o.Leveller.setMakeUpGain(band);
                                                    o.Leveller.putBand(processing, channel, band);
                                                    DynamicsProcessing.Limiter limiterByChannelIndex = processing.getLimiterByChannelIndex(channel);
                                                    o.Leveller.setLimiterThreshold(limiterByChannelIndex);
                                                    o.Leveller.enableLimiter(limiterByChannelIndex);
                                                    processing.setLimiterByChannelIndex(channel, limiterByChannelIndex);
                                                }
                                                screenService.dynamics = processing;
                                                screenService.levellerSession = sessionId;
                                            }
                                            // The current processing goes to o.Leveller.enable whether it
                                            // was just built or reused.
                                            DynamicsProcessing applied = screenService.dynamics;
                                            if (applied != null) {
                                                o.Leveller.enable(applied);
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Any failure logs an error and clears loaded, so the
                                        // state no longer reports even volume.
                                        screenService.log("error", "even volume not available: " + e.getMessage());
                                        screenService.levellerWanted = false;
                                    }
                                }
                            }
                        }
                        // When the phone is the output, local playback is paused and playingState
                        // forced false instead of following the item.
                        screenService.phoneOutput = Intrinsics.areEqual(music.optString("output"), "phone");
                        if (!screenService.phoneOutput) {
                            int epoch = music.optInt("epoch");
                            boolean play = music.optBoolean("playing");
                            JSONObject item = music.optJSONObject("item");
                            // No item means nothing should play: the local players are released
                            // and cleared, and streamUrl is reset so the next item loads as new.
                            if (item == null) {
                                screenService.releaseMediaPlayer();
                                if (screenService.getPlayer().getCurrentTimeline().getWindowCount() > 0) {
                                    screenService.getPlayer().stop();
                                    screenService.getPlayer().clearMediaItems();
                                }
                                screenService.streamUrl = null;
                                // epoch and playingState are recorded so the next status compares
                                // against them.
                                screenService.epoch = epoch;
                                screenService.playingState = Boolean.valueOf(play);
                            } else {
                                String stream = item.optString("stream");
                                String streamUrl = baseUrl.concat(stream);
                                long positionMs = music.optLong("positionMs");
                                // A different stream URL loads the item at positionMs, prepares it
                                // and applies the play flag.
                                if (!Intrinsics.areEqual(streamUrl, screenService.streamUrl)) {
                                    screenService.releaseMediaPlayer();
                                    screenService.getPlayer().setMediaItem(MediaItem.fromUri(streamUrl), positionMs);
                                    screenService.getPlayer().prepare();
                                    screenService.streamUrl = streamUrl;
                                    screenService.epoch = epoch;
                                    // endReportedAlias is cleared whenever a new stream or position is
                                    // applied.
                                    screenService.endReportedAlias = false;
                                    screenService.getPlayer().setPlayWhenReady(play);
                                    screenService.playingState = Boolean.valueOf(play);
                                } else if (epoch != screenService.epoch) {
                                    if (Intrinsics.areEqual(screenService.mediaUrl, streamUrl)) {
                                        try {
                                            MediaPlayer mediaPlayer = screenService.mediaPlayer;
                                            if (mediaPlayer != null) {
                                                mediaPlayer.seekTo((int) positionMs);
                                            }
                                        } catch (Exception ignored) {
                                        }
                                        screenService.setPlaying(play);
                                    } else {
                                        BasePlayer basePlayer = (BasePlayer) screenService.getPlayer();
                                        basePlayer.seekTo(basePlayer.getCurrentMediaItemIndex(), positionMs, false);
                                        screenService.getPlayer().setPlayWhenReady(play);
                                    }
                                    screenService.epoch = epoch;
                                    screenService.endReportedAlias = false;
                                    screenService.playingState = Boolean.valueOf(play);
                                } else if (!Boolean.valueOf(play).equals(screenService.playingState)) {
                                    if (Intrinsics.areEqual(screenService.mediaUrl, streamUrl)) {
                                        screenService.setPlaying(play);
                                    } else {
                                        screenService.getPlayer().setPlayWhenReady(play);
                                    }
                                    screenService.playingState = Boolean.valueOf(play);
                                }
                            }
                        } else {
                            if (screenService.getPlayer().getPlayWhenReady()) {
                                screenService.getPlayer().setPlayWhenReady(false);
                            }
                            screenService.setPlaying(false);
                            screenService.playingState = Boolean.FALSE;
                        }
                    }
                }
            }
            // Runs even when the music section was skipped.
            screenService.notifyScreens();
        } catch (Throwable thrown) {
            // Catching Throwable means any failure aborts the remaining steps, including
            // notifyScreens, and propagates unchanged to whatever runs this task.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked JSON exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable is thrown as it is.
        throw (T) thrown;
    }
}
