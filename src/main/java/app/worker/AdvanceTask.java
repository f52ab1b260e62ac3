/*
 * Runs one of many small jobs, chosen by kind, against a target object, so a single Runnable type
 * can be posted for unrelated work. The short cases release a track, scroll a view, load the
 * next picture and run a callback. The long cases keep the main looper alive through
 * crashes, advance one map camera frame and reschedule it, drain a video decoder, and synthesize
 * engine audio. The decoder and engine cases loop until their target's running flag clears, and
 * the looper case loops indefinitely, so each one occupies its thread. Any state that lasts
 * between runs lives in the target, because both fields here are final.
 */
package app.worker;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ScrollView;

import com.obtevan.kalaamscar.screen.CarApp;
import com.obtevan.myandroidauto.nav.TileMapView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.car.BandFilter;
import app.car.CarSpec;
import app.car.EngineSimulator;
import app.car.Harmonic;
import app.car.ui.CrashLog;
import app.car.ui.MirrorController;
import app.car.ui.MirrorTask;
import app.car.ui.OverlayController;
import app.car.ui.TileMapAnimator;
import app.car.ui.VideoDecoder;
import app.map.LatLng;
import com.obtevan.myandroidauto.nav.MapRenderer;
import app.map.RoutePath;
import app.map.SegmentHit;
import app.util.Action;
import app.util.PairBase;
import app.util.IoUtils;
import app.util.ListUtils;

import kotlin.jvm.internal.Intrinsics;

/**
 * Each instance pairs a kind with its target, and run casts target to the type that kind expects,
 * so a mismatched pair fails with ClassCastException only when it runs.
 */
public final class AdvanceTask implements Runnable {
    /**
     * Selects the case in run; a value without a case does nothing.
     */
    public final int kind;
    public final Object target;

    public AdvanceTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        Object obj = this.target;
        switch (this.kind) {
            case 1:
                AudioTrack audioTrack = (AudioTrack) obj;
                Intrinsics.checkNotNullParameter(audioTrack, "$track");
                // Any exception from release is swallowed, so release problems never escape run.
                try {
                    audioTrack.release();
                    break;
                } catch (Exception unused) {
                    break;
                }
            case 2:
                ScrollView scrollView = (ScrollView) obj;
                Intrinsics.checkNotNullParameter(scrollView, "$scroll");
                scrollView.fullScroll(130);
                break;
            case 3:
                // Keeps the main looper alive after crashes; gives up after more than five within ten seconds.
                CarApp carApp = (CarApp) obj;
                // lastCrashTime starts at 0, so the first crash opens a new window whenever
                // elapsedRealtime is already past 10000.
                long lastCrashTime = 0;
                int crashCount = 0;
                while (true) {
                    try {
                        // After a crash is logged, the while loop re-enters Looper.loop, so the
                        // same message queue keeps being served.
                        Looper.loop();
                    } catch (Throwable crash) {
                        long now = SystemClock.elapsedRealtime();
                        // The window restarts on the first crash more than 10000 ms after the
                        // window start, not after the previous crash. For example, crashes at 0,
                        // 3, 6 and 9 s and two at 9.5 s make six in one window, and the sixth is
                        // rethrown.
                        if (now - lastCrashTime > 10000) {
                            crashCount = 0;
                            lastCrashTime = now;
                        }
                        crashCount++;
                        if (crashCount <= 5) {
                            CrashLog.instance.recordHandledError(carApp, "main", crash);
                        } else {
                            throw crash;
                        }
                    }
                }
            case 4: {
                TileMapAnimator tileMapAnimator = (TileMapAnimator) obj;
                Intrinsics.checkNotNullParameter(tileMapAnimator, "this$0");
                tileMapAnimator.finished = false;
                long frameTime = SystemClock.uptimeMillis();
                // The frame delta is clamped to 1..100 ms, so a long pause between frames cannot
                // produce one huge smoothing step.
                long frameMillis = IoUtils.clampLong(frameTime - tileMapAnimator.lastUpdate, 1L, 100L);
                tileMapAnimator.lastUpdate = frameTime;
                TileMapView tileMapView = tileMapAnimator.mapView;
                MapRenderer renderer = tileMapView.getRenderer();
                LatLng animatedPoint = tileMapAnimator.pointAt(frameTime);
                if (animatedPoint != null) renderer.setCenter(animatedPoint);
                boolean enabled = tileMapAnimator.enabled;
                if (enabled && animatedPoint != null) {
                    renderer.setLocation(animatedPoint);
                }
                Float targetBearing;
                if (enabled) {
                    Number freshBearing;
                    // Works out freshBearing, or null when none can be derived this
                    // frame.
                    bearing: {
                        if (animatedPoint != null) {
                            RoutePath path = tileMapAnimator.listener;
                            if (path != null) {
                                List list = path.points;
                                SegmentHit nearest;
                                // With fewer than two points there is no segment to snap to.
                                if (list.size() < 2) {
                                    nearest = null;
                                } else {
                                    double lonScale = path.lonScale;
                                    // Longitude is scaled by path.lonScale and latitude by 111320
                                    // before nearestPoint compares the point with route segments.
                                    double xMetres = animatedPoint.lon * lonScale;
                                    double yMetres = animatedPoint.lat * 111320.0d;
                                    // iSize is the last valid segment start, two below the point
                                    // count, so the search window never runs past it.
                                    int iSize = list.size() - 2;
                                    // The first search covers only 30 segments behind to 300 ahead
                                    // of the cached path.index. For example, index 50 on a
                                    // 1000-point route searches 20 to 350.
                                    nearest = path.nearestPoint(xMetres, yMetres, Math.max(0, path.index - 30), Math.min(iSize, path.index + 300));
                                    double distance = nearest.distance;
                                    if (distance > 60.0d) {
                                        // The full search runs only when the local window did not
                                        // already span 0 to iSize, that is, when index is above 30
                                        // or the route extends beyond index + 300.
                                        int cachedIndex = path.index;
                                        // Far off the local window: search the whole route.
                                        if (cachedIndex > 30 || iSize > cachedIndex + 300) {
                                            SegmentHit fullSearch = path.nearestPoint(xMetres, yMetres, 0, iSize);
                                            // A full-search hit replaces the local one only if it
                                            // is strictly closer.
                                            if (fullSearch.distance < distance) {
                                                nearest = fullSearch;
                                            }
                                        }
                                    }
                                    // Caching the hit index centres the next frame's window on it,
                                    // so progress along the route carries from frame to frame.
                                    path.index = nearest.index;
                                }
                                // Within 40 of the route, the bearing comes from the route itself;
                                // otherwise control drops to the rotation fallback below.
                                if (nearest != null && nearest.distance < 40.0d) {
                                    // The look-ahead grows with speed as speed / 3.6 × 2.5,
                                    // clamped to 25..90. Speed 72 gives 50, speed 20 gives about
                                    // 13.9, raised to 25, and speed 200 gives about 138.9, capped
                                    // at 90.
                                    double lookAhead = IoUtils.clampDouble((tileMapAnimator.speed / 3.6d) * 2.5d, 25.0d, 90.0d);
                                    RoutePath routePath = tileMapAnimator.listener;
                                    if (routePath != null && routePath.points.size() >= 2) {
                                        double along = nearest.along;
                                        // Samples the route at the snapped distance and again at
                                        // the look-ahead distance; each pair's first and second
                                        // values are the two coordinates.
                                        PairBase here = routePath.pointAtDistance(along);
                                        double hereFirst = ((Number) here.first).doubleValue();
                                        double hereSecond = ((Number) here.second).doubleValue();
                                        PairBase ahead = routePath.pointAtDistance(along + lookAhead);
                                        double aheadFirst = ((Number) ahead.first).doubleValue();
                                        double aheadSecond = ((Number) ahead.second).doubleValue();
                                        double deltaFirst = aheadFirst - hereFirst;
                                        double deltaSecond = aheadSecond - hereSecond;
                                        // Two points closer than 1 give no stable direction, so no
                                        // bearing is produced.
                                        if (!(Math.hypot(deltaFirst, deltaSecond) < 1.0d)) {
                                            // atan2 takes the first-coordinate difference as its
                                            // first argument, so the angle is measured from the
                                            // second axis toward the first and then shifted into
                                            // 0..360. Differences (1, 0) give 90, and (-1, 0) give
                                            // 270.
                                            freshBearing = (float) ((Math.toDegrees(Math.atan2(deltaFirst, deltaSecond)) + 360.0d) % 360.0d);
                                            break bearing;
                                        }
                                    }
                                    freshBearing = null;
                                    break bearing;
                                }
                            }
                            // Off the route or without one, the animator's own rotation is used
                            // only while speed exceeds 8; otherwise there is no fresh bearing.
                            freshBearing = tileMapAnimator.rotation;
                            if (freshBearing == null || !(tileMapAnimator.speed > 8.0d)) {
                                freshBearing = null;
                            }
                        } else {
                            freshBearing = null;
                        }
                    }
                    // A fresh bearing is stored in heading. Without one, the last heading is kept,
                    // and it may itself be null.
                    if (freshBearing != null) {
                        tileMapAnimator.heading = freshBearing.floatValue();
                        targetBearing = freshBearing.floatValue();
                    } else {
                        targetBearing = tileMapAnimator.heading;
                    }
                } else {
                    targetBearing = null;
                }
                boolean animating;
                if (targetBearing != null) {
                    // diff is the shortest signed turn, between -180 and 180. Target 10 with
                    // rotation 350 gives ((-340 % 360) + 540) % 360 - 180 = 20, a 20-degree turn
                    // rather than -340.
                    float diff = ((targetBearing - renderer.rotation) % 360.0f + 540.0f) % 360.0f - 180.0f;
                    if (!(Math.abs(diff) < 0.2f)) {
                        // The turn per frame eases toward the target with a 350 ms time constant
                        // and is capped at 90 degrees per second. At 16 ms, a 20-degree diff gives
                        // about 0.89 degrees, under the 1.44 cap.
                        float maxTurn = frameMillis * 90.0f / 1000.0f;
                        float turn = IoUtils.clampFloat((1.0f - (float) Math.exp(-frameMillis / 350.0f)) * diff, -maxTurn, maxTurn);
                        // The double modulo keeps rotation in 0..360 even when the sum is
                        // negative.
                        renderer.rotation = ((renderer.rotation + turn) % 360.0f + 360.0f) % 360.0f;
                        animating = true;
                    } else {
                        // Within 0.2 degrees, rotation snaps exactly to the target and stops
                        // asking for more frames.
                        renderer.rotation = (targetBearing % 360.0f + 360.0f) % 360.0f;
                        animating = false;
                    }
                } else {
                    animating = false;
                }
                // The scale target is 0.72 while running and 0.5 otherwise. Scale approaches it
                // with a 250 ms time constant and snaps once within 0.002.
                float targetScale = tileMapAnimator.running ? 0.72f : 0.5f;
                if (Math.abs(targetScale - renderer.scale) < 0.002f) {
                    renderer.scale = targetScale;
                } else {
                    float currentScale = renderer.scale;
                    renderer.scale = (1.0f - (float) Math.exp(-frameMillis / 250.0f)) * (targetScale - currentScale) + currentScale;
                    animating = true;
                }
                // The bearing gets the smoothed rotation when enabled with a known heading; otherwise
                // it gets the animator's raw rotation, which may be null.
                renderer.setBearing(enabled && tileMapAnimator.heading != null ? Float.valueOf(renderer.rotation) : tileMapAnimator.rotation);
                tileMapView.invalidate();
                // Another frame is posted while the point animation window from startTime is still
                // open, or when rotation or scale moved this frame. Because finished was cleared
                // on entry, it is true exactly when a follow-up frame has been scheduled.
                if ((tileMapAnimator.fromPoint != null && tileMapAnimator.toPoint != null && frameTime - tileMapAnimator.startTime < tileMapAnimator.durationMillis) || animating) {
                    tileMapAnimator.finished = true;
                    tileMapView.postOnAnimationDelayed(tileMapAnimator.updater, tileMapAnimator.duration);
                }
                break;
            }
            case 5:
                VideoDecoder videoDecoder = (VideoDecoder) obj;
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                while (videoDecoder.running) {
                    try {
                        // Waits up to 20000 microseconds for a decoded buffer; a negative index,
                        // meaning a timeout or status change, just retries while running stays
                        // true.
                        int outputIndex = videoDecoder.codec.dequeueOutputBuffer(bufferInfo, 20000L);
                        if (outputIndex < 0) {
                            continue;
                        }
                        // Drop all but the newest frame and render only that one.
                        while (true) {
                            int newerIndex = videoDecoder.codec.dequeueOutputBuffer(bufferInfo, 0L);
                            if (newerIndex < 0) {
                                break;
                            } else {
                                // Each superseded buffer is returned without rendering, so only
                                // the newest frame reaches the surface.
                                videoDecoder.codec.releaseOutputBuffer(outputIndex, false);
                                outputIndex = newerIndex;
                            }
                        }
                        videoDecoder.codec.releaseOutputBuffer(outputIndex, true);
                    } catch (Exception ignored) {
                        break;
                    }
                    // outputReady makes the kind-2 MirrorTask post only once, after the first
                    // rendered frame; nothing here resets it.
                    if (!videoDecoder.outputReady) {
                        videoDecoder.outputReady = true;
                        MirrorController mirrorController = videoDecoder.owner;
                        mirrorController.handler.post(new MirrorTask(mirrorController, 2));
                    }
                }
                break;
            case 6:
                OverlayController overlayController = (OverlayController) obj;
                Intrinsics.checkNotNullParameter(overlayController, "this$0");
                overlayController.loadNext();
                break;
            case 7: {
                // Engine sound synthesis loop, writing blocks of 441 samples at 22050 Hz.
                EngineSimulator engineSimulator = (EngineSimulator) obj;
                // The track buffer is at least twice the platform minimum and never under 11024
                // bytes. One block of 441 16-bit samples is 882 bytes, or 20 ms at 22050 Hz.
                int minBufferSize = AudioTrack.getMinBufferSize(22050, 4, 2);
                AudioTrack audioTrackBuild = new AudioTrack.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(1).setContentType(2).build()).setAudioFormat(new AudioFormat.Builder().setSampleRate(22050).setChannelMask(4).setEncoding(2).build()).setBufferSizeInBytes(Math.max(minBufferSize * 2, 11024)).setTransferMode(1).build();
                Intrinsics.checkNotNullExpressionValue(audioTrackBuild, "build(...)");
                short[] pcm = new short[441];
                Random random = new Random();
                // Precomputed uniform noise in -1..1. The 16384 length is a power of two, so the
                // read index wraps with & 0x3fff.
                double[] whiteNoise = new double[16384];
                for (int i = 0; i < 16384; i++) {
                    whiteNoise[i] = (random.nextDouble() * 2) - 1;
                }
                CarSpec carSpec = engineSimulator.car;
                double[] grainSamples = EngineSimulator.synthesizeSamples(carSpec);
                // One BandFilter per harmonic, in the same order as carSpec.harmonics. The sample
                // loop reads each gain by the same index, so both lists must keep the same length.
                ArrayList harmonicFilters = new ArrayList(ListUtils.sizeOrDefault(carSpec.harmonics));
                for (Harmonic harmonic : (Iterable<Harmonic>) carSpec.harmonics) {
                    harmonicFilters.add(new BandFilter(harmonic.frequency, harmonic.resonance));
                }
                // tuning supplies two arrays indexed by slot 0..cylinders-1: per-slot pulse
                // gains and per-slot trigger offsets.
                PairBase tuning = EngineSimulator.buildTuning(carSpec);
                double[] pulseGains = (double[]) tuning.first;
                double[] pulseOffsets = (double[]) tuning.second;
                BandFilter noiseFilter = new BandFilter(2600.0d, 0.9d);
                BandFilter blowOffFilter = new BandFilter(4500.0d, 1.2d);
                // Ring buffer for the comb filter. period is clamped to at most 550, one less than
                // the 551 length, so the read position never lands on the slot being written.
                double[] delayLine = new double[551];
                // Twelve grain voices. Position -1 marks a free voice; any other value is the next
                // index into grainSamples.
                int[] grainPositions = new int[12];
                for (int i = 0; i < 12; i++) {
                    grainPositions[i] = -1;
                }
                double[] grainGains = new double[12];
                // previousTarget starts at the idle rpm, so the first block's change is measured
                // from idle.
                double previousTarget = carSpec.idleRpm;
                try {
                    audioTrackBuild.play();
                    // All synthesis state lives in these locals and carries across 441-sample
                    // blocks, so the waveform stays continuous from one write to the next.
                    int burstPosition = -1;
                    double throttle = 0.3d;
                    double whineLevel = 0.0d;
                    double backfireChance = 0.0d;
                    double phase = 0.0d;
                    double burstAmplitude = 0.0d;
                    double blowOff = 0.0d;
                    double whinePhase = 0.0d;
                    double burstEnvelope = 0.0d;
                    double lowPass = 0.0d;
                    double previousSaturated = 0.0d;
                    double highPass = 0.0d;
                    double saturated = 0.0d;
                    long lastPulse = -1L;
                    int fadeIn = 0;
                    double rpm = previousTarget;
                    int noiseIndex = 0;
                    int delayIndex = 0;
                    // running is checked once per block, so a stop takes effect after at most one
                    // more block is written.
                    while (engineSimulator.running) {
                        // A car swap rebuilds the grains, filters and tuning and clamps rpm into
                        // the new range, while phase and the fade-in carry on.
                        if (engineSimulator.car != carSpec) {
                            carSpec = engineSimulator.car;
                            grainSamples = EngineSimulator.synthesizeSamples(carSpec);
                            ArrayList filters = new ArrayList(ListUtils.sizeOrDefault(carSpec.harmonics));
                            for (Harmonic harmonic : (Iterable<Harmonic>) carSpec.harmonics) {
                                filters.add(new BandFilter(harmonic.frequency, harmonic.resonance));
                            }
                            PairBase newTuning = EngineSimulator.buildTuning(carSpec);
                            pulseGains = (double[]) newTuning.first;
                            pulseOffsets = (double[]) newTuning.second;
                            rpm = IoUtils.clampDouble(rpm, carSpec.idleRpm, carSpec.redlineRpm);
                            harmonicFilters = filters;
                        }
                        double targetRpm = engineSimulator.targetRpm(carSpec);
                        double range = carSpec.redlineRpm - carSpec.idleRpm;
                        // change is the block's target step as a fraction of the rpm range, times
                        // 50. With a range of 6000, a rise of 120 gives 1.0, so the throttle
                        // target 5 × 1.0 + 0.3 is clamped to 1.0; a steady target gives 0.3.
                        double change = (targetRpm - previousTarget) / range * 50;
                        // Throttle moves 20% of the way to its target per block, so going from 0.3
                        // toward 1.0 it becomes 0.44.
                        double smoothedThrottle = (IoUtils.clampDouble(5 * change + 0.3, 0.05, 1.0) - throttle) * 0.2 + throttle;
                        double lastThrottle = throttle;
                        throttle = smoothedThrottle;
                        // A blow-off is armed when throttle falls from above 0.55 to below 0.3 in
                        // one block, and only for cars with a turbo.
                        if (lastThrottle > 0.55 && throttle < 0.3 && carSpec.turbo > 0.0) {
                            blowOff = 1.0;
                        }
                        // Decelerating above a quarter of the range adds 0.25 to backfireChance,
                        // capped at 1. After each block's sample loop the chance decays by 0.93.
                        if (change < -0.02 && (rpm - carSpec.idleRpm) / range > 0.25) {
                            backfireChance = Math.min(1.0, backfireChance + 0.25);
                        }
                        // whineLevel follows the rpm fraction only while throttle exceeds 0.5 and
                        // otherwise heads to 0, moving 5% of the gap per block.
                        whineLevel = ((throttle > 0.5 ? (rpm - carSpec.idleRpm) / range : 0.0) - whineLevel) * 0.05 + whineLevel;
                        double rpmRatio = IoUtils.clampDouble((rpm - carSpec.idleRpm) / range, 0.0, 1.0);
                        double sampleRate = 22050;
                        double exhaustPitch = carSpec.exhaustPitch;
                        // period is the comb delay in samples. With exhaustPitch 100, rpmRatio 0
                        // gives 22050 / 100 = 220 and rpmRatio 1 gives 22050 / 115, truncated to
                        // 191; the result is then clamped to 20..550.
                        int period = IoUtils.clampInt((int) (sampleRate / ((rpmRatio * 0.15 + 1) * exhaustPitch)), 20, 550);
                        double feedback = (0.25 * throttle + 0.75) * carSpec.combFeedback;
                        // The noise band centre moves from 1800 at idle to 4000 at the top of the
                        // range.
                        noiseFilter.tune(2200.0 * rpmRatio + 1800.0, 0.9);
                        int sampleIndex = 0;
                        while (sampleIndex < 441) {
                            // rpm closes 0.14% of the gap to targetRpm per sample when rising and
                            // 0.07% when falling, so revs climb twice as fast as they drop.
                            rpm = (targetRpm - rpm) * (targetRpm > rpm ? 0.0014 : 0.0007) + rpm;
                            // phase advances rpm / 120 cycles per second, so 3000 rpm gives 25
                            // cycles per second, or 25 / 22050 per sample. Below 5% of the range,
                            // a small sine wobble of ±1.5% roughens the idle.
                            phase = (rpmRatio < 0.05 ? Math.sin(phase * 0.9) * 0.015 + 1 : 1.0) * rpm / 60.0 / 2.0 / sampleRate
                                    + phase;
                            // Subtracting a whole 1E06 leaves the fractional part unchanged while
                            // stopping phase from growing without bound.
                            if (phase > 1E06) {
                                phase -= 1E06;
                            }
                            double floor = Math.floor(phase);
                            double fraction = phase - floor;
                            int cylinders = carSpec.cylinders;
                            // slot splits each cycle into cylinders equal parts; cylinders 4
                            // and fraction 0.6 give slot 2.
                            int slot = IoUtils.clampInt((int) (cylinders * fraction), 0, cylinders - 1);
                            int slotCount = carSpec.cylinders;
                            // pulse numbers every slot of every cycle uniquely, which lets
                            // lastPulse stop a slot from firing twice.
                            long pulse = (long) floor * slotCount + slot;
                            // A slot fires once the position inside it, here 0.6 × 4 - 2 = 0.4,
                            // reaches pulseOffsets[slot] + 0.5.
                            if (pulse != lastPulse && fraction * slotCount - slot >= pulseOffsets[slot] + 0.5) {
                                double pulseGain = (throttle * 0.75 + 0.45) * pulseGains[slot];
                                // Each grain gets a random gain variation between 0.92 and 1.08.
                                // If all 12 voices are busy, no grain starts, but the pulse still
                                // counts as fired.
                                double grainGain = (random.nextDouble() * 0.16 + 0.92) * pulseGain;
                                // Start a new grain in the first free voice, if any.
                                for (int voice = 0; voice < 12; voice++) {
                                    if (grainPositions[voice] < 0) {
                                        grainPositions[voice] = 0;
                                        grainGains[voice] = grainGain;
                                        break;
                                    }
                                }
                                // A backfire burst can start only when none is playing and
                                // backfireChance exceeds 0.05. Each pulse then starts one with
                                // probability backfire × 0.12 × backfireChance.
                                if (backfireChance > 0.05 && burstPosition < 0 && random.nextDouble() < carSpec.backfire * 0.12 * backfireChance) {
                                    burstAmplitude = (random.nextDouble() * 0.6 + 0.6) * carSpec.backfire;
                                    burstPosition = 0;
                                    burstEnvelope = 1.0;
                                }
                                lastPulse = pulse;
                            }
                            double grains = 0.0;
                            for (int voice = 0; voice < 12; voice++) {
                                int position = grainPositions[voice];
                                if (position >= 0) {
                                    // Each active voice adds its current grain sample and
                                    // advances; reaching the end of grainSamples frees the voice.
                                    grains = grainSamples[position] * grainGains[voice] + grains;
                                    position++;
                                    if (position >= grainSamples.length) {
                                        position = -1;
                                    }
                                    grainPositions[voice] = position;
                                }
                            }
                            // Feedback comb: the output is the grain sum plus feedback times the
                            // output from period samples ago. With delayIndex 5 and period 100,
                            // the read index is 456.
                            double comb = delayLine[(delayIndex - period + 551) % 551] * feedback + grains;
                            delayLine[delayIndex] = comb;
                            delayIndex = (delayIndex + 1) % 551;
                            double body = comb * 0.35;
                            int size = harmonicFilters.size();
                            for (int h = 0; h < size; h++) {
                                // body is 0.35 of the comb plus each harmonic's band-filtered comb
                                // times that harmonic's gain, indexed in step with
                                // harmonicFilters.
                                body = ((BandFilter) harmonicFilters.get(h)).process(comb) * ((Harmonic) carSpec.harmonics.get(h)).gain + body;
                            }
                            // One-pole low-pass of the comb with coefficient 0.08.
                            lowPass = (comb - lowPass) * 0.08 + lowPass;
                            double white = whiteNoise[noiseIndex];
                            // The & 0x3fff wraps 16383 + 1 back to 0.
                            noiseIndex = noiseIndex + 1 & 0x3fff;
                            // The mix sums band-passed noise, scaled up by rpm and throttle, with
                            // the low-passed comb and body.
                            double mix = (rpmRatio + 0.2) * ((throttle + 0.15) * (noiseFilter.process(white) * carSpec.intakeNoiseGain)) * 1.6 + (lowPass * 0.9 + body);
                            if (burstPosition >= 0) {
                                burstEnvelope *= EngineSimulator.burstDecay;
                                // The burst adds a decaying tone plus noise. It covers positions 0
                                // to 661, 662 samples or about 30 ms, before the 661.5 check frees
                                // it.
                                mix = (Math.sin(burstPosition * 0.18) * 0.6 + white * 0.8) * (burstAmplitude * burstEnvelope) * 1.6 + mix;
                                burstPosition++;
                                if (burstPosition > 661.5) {
                                    burstPosition = -1;
                                }
                            }
                            double turbo = carSpec.turbo;
                            if (turbo > 0.0) {
                                // The whine tone runs from 2400 at whineLevel 0 up to 7600 at 1,
                                // with amplitude growing as whineLevel squared. Its phase is
                                // wrapped by one turn to stay within 0..2π.
                                whinePhase = (5200 * whineLevel + 2400) * 6.283185307179586 / sampleRate + whinePhase;
                                if (whinePhase > 6.283185307179586) {
                                    whinePhase -= 6.283185307179586;
                                }
                                mix = turbo * whineLevel * whineLevel * 0.35 * Math.sin(whinePhase) + mix;
                                if (blowOff > 0.001) {
                                    mix = carSpec.turbo * blowOff * blowOffFilter.process(white) * 2.5 + mix;
                                    // Blow-off decays by 0.9997 per sample, so from 1.0 it falls
                                    // below 0.001 after about 23000 samples, roughly one second.
                                    blowOff *= 0.9997;
                                }
                            }
                            // tanh soft-clips the mix with a drive that rises with rpm and
                            // throttle, and saturated moves 55% of the way toward that value each
                            // sample.
                            saturated = (Math.tanh(((rpmRatio * 0.4 + throttle * 0.5) * carSpec.drive + 0.7) * mix * 0.55) - saturated) * 0.55
                                    + saturated;
                            // DC blocker: the difference of successive saturated values, leaking
                            // by 0.995, removes any constant offset before the final tanh.
                            highPass = highPass * 0.995 + (saturated - previousSaturated);
                            double tanh = Math.tanh((rpmRatio * 0.2 + (throttle * 0.4 + 0.8)) * highPass * 2.2);
                            // fadeIn ramps the output linearly over the first 11025 samples, half
                            // a second, and a car swap does not reset it.
                            if (fadeIn < 11025) {
                                tanh *= (double) fadeIn / 11025;
                                fadeIn++;
                            }
                            // After scaling, tanh keeps values within ±31000, inside the ±32000
                            // clamp, so the short cast never wraps.
                            pcm[sampleIndex] = (short) IoUtils.clampInt((int) (tanh * 31000), -32000, 32000);
                            sampleIndex++;
                            previousSaturated = saturated;
                        }
                        backfireChance *= 0.93;
                        audioTrackBuild.write(pcm, 0, 441);
                        previousTarget = targetRpm;
                    }
                } catch (Exception ignored) {
                } catch (Throwable fatal) {
                    // A Throwable that is not an Exception still pauses, flushes and releases the
                    // track before propagating. An Exception ends the loop quietly and reaches the
                    // same cleanup below.
                    try {
                        audioTrackBuild.pause();
                        audioTrackBuild.flush();
                        audioTrackBuild.release();
                    } catch (Exception ignored) {
                    }
                    throw fatal;
                }
                // A normal exit or a swallowed Exception both release the track here, and errors
                // from that release are ignored.
                try {
                    audioTrackBuild.pause();
                    audioTrackBuild.flush();
                    audioTrackBuild.release();
                    break;
                } catch (Exception ignored) {
                    break;
                }
            }
            case 10:
                ((Action) obj).invoke();
                break;
        }
    }
}
