/*
 * Defines synthesized engine voices and the numbers a sound generator needs from them. ENGINES is
 * a fixed list of profiles; pattern derives repeatable per-cylinder amplitude and timing jitter
 * from a profile, pulseTable precomputes one normalised firing pulse, and targetRpm maps the rpm
 * read through rpmNow onto the chosen profile's idle-to-redline range.
 */
package com.obtevan.myandroidauto;

import com.obtevan.kalaamscar.screen.ScreenService$web$1;

import java.util.List;
import java.util.Random;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.ranges.RangesKt;

/**
 * Synthesized engine sound. {@link #ENGINES} holds the engine profiles; the target rpm follows the current engine rpm.
 */
public final class EngineSound {
    /**
     * Two pi, used to turn a frequency in Hz into radians per second in pulseTable.
     */
    public static final double TAU = 6.283185307179586;
    /**
     * At the 22050 Hz rate used in pulseTable, 771 samples span about 35 ms.
     */
    public static final int PULSE_LEN = 771;
    public static final double POP_DECAY = Math.exp(-0.011337868480725623);
    /**
     * The constructor selects index 0, so reordering this list changes the default engine.
     */
    public static final List ENGINES = ArraysKt.asList(new EngineSound$Engine[]{
            new EngineSound$Engine("Ferrari 812 Superfast · V12", 12, 950.0, 8900.0, 340.0, 2.2, 190.0, 0.55,
            ArraysKt.asList(new EngineSound$Formant[]{new EngineSound$Formant(420.0, 2.0, 0.9), new EngineSound$Formant(1250.0, 2.5, 0.55), new EngineSound$Formant(2600.0, 3.0, 0.25)}),
            0.04, 0.3, 0.25, 0.0, 0.9),
            new EngineSound$Engine("Lamborghini Huracán · V10", 10, 1000.0, 8500.0, 260.0, 2.8, 150.0, 0.62,
            ArraysKt.asList(new EngineSound$Formant[]{new EngineSound$Formant(310.0, 1.8, 1.0), new EngineSound$Formant(980.0, 2.2, 0.6), new EngineSound$Formant(2200.0, 3.0, 0.3)}),
            0.18, 0.35, 0.6, 0.0, 1.3),
            new EngineSound$Engine("Porsche 911 GT3 · flat-six", 6, 900.0, 9000.0, 300.0, 2.5, 170.0, 0.5,
            ArraysKt.asList(new EngineSound$Formant[]{new EngineSound$Formant(380.0, 2.0, 0.9), new EngineSound$Formant(1500.0, 2.0, 0.7), new EngineSound$Formant(3200.0, 3.0, 0.35)}),
            0.08, 0.45, 0.35, 0.0, 1.1),
            new EngineSound$Engine("McLaren 720S · twin-turbo V8", 8, 950.0, 8100.0, 230.0, 3.0, 120.0, 0.58,
            ArraysKt.asList(new EngineSound$Formant[]{new EngineSound$Formant(260.0, 1.6, 1.0), new EngineSound$Formant(800.0, 2.0, 0.5), new EngineSound$Formant(1900.0, 3.0, 0.2)}),
            0.06, 0.3, 0.4, 0.25, 1.1),
            new EngineSound$Engine("Bugatti Chiron · quad-turbo W16", 16, 800.0, 6700.0, 180.0, 3.6, 95.0, 0.6,
            ArraysKt.asList(new EngineSound$Formant[]{new EngineSound$Formant(200.0, 1.4, 1.0), new EngineSound$Formant(650.0, 2.0, 0.45), new EngineSound$Formant(1500.0, 2.5, 0.2)}),
            0.05, 0.35, 0.15, 0.4, 0.8),
            new EngineSound$Engine("Lexus LFA · V10", 10, 1000.0, 9000.0, 360.0, 2.0, 210.0, 0.52,
            ArraysKt.asList(new EngineSound$Formant[]{new EngineSound$Formant(460.0, 2.2, 0.9), new EngineSound$Formant(1400.0, 2.5, 0.65), new EngineSound$Formant(3000.0, 3.0, 0.35)}),
            0.05, 0.4, 0.3, 0.0, 1.0),
            new EngineSound$Engine("Ford Mustang GT · V8", 8, 700.0, 7500.0, 150.0, 4.5, 85.0, 0.68,
            ArraysKt.asList(new EngineSound$Formant[]{new EngineSound$Formant(140.0, 1.4, 1.2), new EngineSound$Formant(520.0, 1.8, 0.5), new EngineSound$Formant(1300.0, 2.5, 0.2)}),
            0.9, 0.25, 0.7, 0.0, 1.5),
            new EngineSound$Engine("Nissan GT-R · twin-turbo V6", 6, 750.0, 7100.0, 240.0, 2.8, 130.0, 0.5,
            ArraysKt.asList(new EngineSound$Formant[]{new EngineSound$Formant(290.0, 1.8, 0.9), new EngineSound$Formant(1100.0, 2.2, 0.55), new EngineSound$Formant(2400.0, 3.0, 0.3)}),
            0.1, 0.35, 0.3, 0.45, 1.0)});
    public volatile boolean running;
    public Thread thread;
    public final ScreenService$web$1 rpmNow;
    /**
     * Volatile so a profile swapped on one thread is seen by another reading it.
     */
    public volatile EngineSound$Engine engine;

    public EngineSound(ScreenService$web$1 rpmNow) {
        this.rpmNow = rpmNow;
        this.engine = (EngineSound$Engine) ENGINES.get(0);
    }

    /** Per-cylinder firing pattern: amplitude scale and timing offset per cylinder, seeded from the engine's name. */
    public static Pair pattern(EngineSound$Engine engine) {
        // Seeding from the name's hash makes the pattern identical on every run for a given name.
        Random random = new Random(engine.name.hashCode());
        int cyls = engine.cylinders;
        double lope = engine.lope;
        double[] rows = new double[cyls];
        int i = 0;
        while (i < cyls) {
            // Amplitude scale lies in [1 - 0.45·lope, 1 + 0.45·lope); with lope 0.5 that is 0.775
            // to 1.225, and lope 0 gives exactly 1.0.
            rows[i] = (random.nextDouble() * 0.9 - 0.45) * lope + 1.0;
            i++;
        }
        double[] offsets = new double[cyls];
        for (int cyl = 0; cyl < cyls; cyl++) {
            // Both loops draw from one Random, so the amplitudes consume the first values;
            // reordering the loops changes every result.
            offsets[cyl] = (random.nextDouble() * 0.24 - 0.12) * lope;
        }
        return new Pair(rows, offsets);
    }

    /** One firing pulse sampled at 22050 Hz, normalised to a peak of 1. */
    public static double[] pulseTable(EngineSound$Engine engine) {
        // Converts the pulse length from milliseconds to seconds, the unit of t below.
        double pulse = engine.pulseMs / 1000.0;
        // Fixed seed keeps the noise identical on each call and for every engine.
        Random noise = new Random(7L);
        double[] table = new double[PULSE_LEN];
        // Starting above zero avoids dividing by zero if every sample comes out 0.
        double peak = 1.0E-9;
        for (int i = 0; i < PULSE_LEN; i++) {
            double t = i / 22050.0;
            // With pulseMs 2, at t = 2 ms fast is e^-1 ≈ 0.37 while slow is still about 0.72.
            double fast = Math.exp((-t) / pulse);
            double slow = Math.exp((-t) / (3 * pulse));
            double omega = engine.pulseHz * TAU;
            // Base tone plus a weaker partial at 2.37 times the frequency, both damped by the fast
            // envelope.
            double ring = (Math.sin(2.37 * omega * t + 1.1) * 0.45 + Math.sin(omega * t)) * fast;
            // Adds a half-frequency component on the slower envelope, so it outlasts the main
            // ring.
            ring = Math.sin(omega * 0.5 * t) * (slow * 0.35) + ring;
            // Noise in [-1, 1) follows the fast envelope, so it only colours the attack.
            ring = (noise.nextDouble() * 2 - 1) * (fast * 0.25) + ring;
            table[i] = ring;
            peak = Math.max(peak, Math.abs(ring));
        }
        for (int i = 0; i < PULSE_LEN; i++) {
            // After this loop the largest absolute sample is 1.
            table[i] = table[i] / peak;
        }
        return table;
    }

    public final double targetRpm(EngineSound$Engine engine) {
        Double displayRpm = this.rpmNow.this$0.engineRpm;
        // Without a current rpm reading the sound sits at the profile's idle.
        if (displayRpm == null) {
            return engine.idle;
        }
        // Maps 800 to 0 and 6500 to 1, allowing up to 5% past redline; e.g. 3650 gives 0.5, so
        // idle 950 and redline 8900 yield 4925.
        double frac = RangesKt.coerceIn((displayRpm.doubleValue() - 800.0) / 5700.0, 0.0, 1.05);
        double idle = engine.idle;
        return (engine.redline - idle) * frac + idle;
    }
}
