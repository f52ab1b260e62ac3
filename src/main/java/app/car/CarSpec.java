/*
 * One car of the engine-sound catalogue (EngineSimulator.cars), in the order the catalogue lists
 * the values: name; cylinders; idle and redline rpm; the firing pulse (frequency in Hz, decay in
 * ms); the exhaust resonance (pitch in Hz, feedback level); the body resonances (Harmonic list);
 * the firing unevenness (jitter); intake-noise gain; backfire strength (noise); turbo strength
 * (rumbleGain: whine and blow-off, 0 for naturally aspirated cars); and saturation drive.
 * EngineSimulator reads some values under the names of its load model (idleGain / loadGain for
 * the idle and redline rpm), the synthesis loop (AdvanceTask kind 7) under its own (minLoad /
 * maxLoad, sampleCount = firings per engine cycle = cylinders); each pair is one value.
 */
package app.car;

import java.util.List;

public final class CarSpec {
    public final String name;
    public final int cylinders;
    /** Firings per engine cycle (two revolutions): one per cylinder. */
    public final int sampleCount;
    /** Idle rpm. */
    public final double minLoad;
    public final double idleGain;
    /** Redline rpm. */
    public final double maxLoad;
    public final double loadGain;
    /** Ring frequency of one firing pulse, Hz. */
    public final double frequency;
    /** Decay time of one firing pulse, ms. */
    public final double decayMs;
    /** Exhaust comb resonance, Hz at idle (the comb delay is sampleRate / pitchScale). */
    public final double pitchScale;
    /** Comb feedback, below 1. */
    public final double level;
    /** Body resonances, each a band filter added to the mix. */
    public final List harmonics;
    /** Spread of per-cylinder gain and timing: the engine's lope. */
    public final double jitter;
    /** Gain of the band-passed intake noise. */
    public final double noiseGain;
    /** Backfire strength on lift-off: chance and loudness of pops. */
    public final double noise;
    /** Turbo whine and blow-off strength; 0 without a turbo. */
    public final double rumbleGain;
    /** Saturation drive of the final soft clipper. */
    public final double drive;

    public CarSpec(String name, int cylinders, double idleRpm, double redlineRpm, double frequency, double decayMs,
                   double pitchScale, double level, List harmonics, double jitter, double noiseGain, double noise,
                   double rumbleGain, double drive) {
        this.name = name;
        this.cylinders = cylinders;
        this.sampleCount = cylinders;
        this.minLoad = idleRpm;
        this.idleGain = idleRpm;
        this.maxLoad = redlineRpm;
        this.loadGain = redlineRpm;
        this.frequency = frequency;
        this.decayMs = decayMs;
        this.pitchScale = pitchScale;
        this.level = level;
        this.harmonics = harmonics;
        this.jitter = jitter;
        this.noiseGain = noiseGain;
        this.noise = noise;
        this.rumbleGain = rumbleGain;
        this.drive = drive;
    }

    @Override
    public String toString() {
        return name;
    }
}
