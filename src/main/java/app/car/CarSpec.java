/*
 * One car of the engine-sound catalogue (EngineSimulator.cars), in the order the catalogue lists
 * the values: name; cylinders; idle and redline rpm; the firing pulse (frequency in Hz, decay in
 * ms); the exhaust resonance (pitch in Hz, comb feedback); the body resonances (Harmonic list);
 * the firing unevenness (jitter); intake-noise gain; backfire strength; turbo strength (whine and
 * blow-off, 0 for naturally aspirated cars); and saturation drive. EngineSimulator and the
 * synthesis loop (AdvanceTask kind 7) read them.
 */
package app.car;

import java.util.List;

public final class CarSpec {
    public final String name;
    /** Firings per engine cycle (two revolutions): one per cylinder. */
    public final int cylinders;
    public final double idleRpm;
    public final double redlineRpm;
    /** Ring frequency of one firing pulse, Hz. */
    public final double pulseFrequency;
    /** Decay time of one firing pulse, ms. */
    public final double pulseDecayMs;
    /** Exhaust comb resonance, Hz at idle (the comb delay is sampleRate / exhaustPitch). */
    public final double exhaustPitch;
    /** Comb feedback, below 1. */
    public final double combFeedback;
    /** Body resonances, each a band filter added to the mix. */
    public final List harmonics;
    /** Spread of per-cylinder gain and timing: the engine's lope. */
    public final double jitter;
    /** Gain of the band-passed intake noise. */
    public final double intakeNoiseGain;
    /** Backfire strength on lift-off: chance and loudness of pops. */
    public final double backfire;
    /** Turbo whine and blow-off strength; 0 without a turbo. */
    public final double turbo;
    /** Saturation drive of the final soft clipper. */
    public final double drive;

    public CarSpec(String name, int cylinders, double idleRpm, double redlineRpm, double pulseFrequency,
                   double pulseDecayMs, double exhaustPitch, double combFeedback, List harmonics, double jitter,
                   double intakeNoiseGain, double backfire, double turbo, double drive) {
        this.name = name;
        this.cylinders = cylinders;
        this.idleRpm = idleRpm;
        this.redlineRpm = redlineRpm;
        this.pulseFrequency = pulseFrequency;
        this.pulseDecayMs = pulseDecayMs;
        this.exhaustPitch = exhaustPitch;
        this.combFeedback = combFeedback;
        this.harmonics = harmonics;
        this.jitter = jitter;
        this.intakeNoiseGain = intakeNoiseGain;
        this.backfire = backfire;
        this.turbo = turbo;
        this.drive = drive;
    }

    @Override
    public String toString() {
        return name;
    }
}
