/*
 * One body resonance of a CarSpec: a band around frequency (Hz) with the given resonance (the
 * filter's Q) whose output is added to the engine sound with gain.
 */
package app.car;

public final class Harmonic {
    public final double frequency;
    public final double resonance;
    public final double gain;

    public Harmonic(double frequency, double resonance, double gain) {
        this.frequency = frequency;
        this.resonance = resonance;
        this.gain = gain;
    }
}
