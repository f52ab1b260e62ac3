/*
 * Models engine sound for a fixed catalog of cars. synthesizeSamples renders a short, normalized
 * sample buffer from a car's frequency and decay. buildTuning derives per-cylinder gain and
 * spacing variation that repeats for each car name. targetRpm places the live rpm read from the
 * shared ScreenTask between a car's idle and redline rpm. The static helpers depend only on
 * their CarSpec argument, while an instance holds the selected car, which defaults to the first
 * catalog entry.
 */
package app.car;

import java.util.List;
import java.util.Random;

import app.audio.SimplePair;
import app.car.ui.ScreenTask;
import app.util.ArrayUtil;
import app.util.MathUtil;

public final class EngineSimulator {
    private static final double SAMPLE_RATE = 22050.0;
    private static final int FRAMES = 771;
    private static final double TWO_PI = 6.283185307179586;

    public final ScreenTask state;
    public volatile boolean running;
    public Thread thread;
    /**
     * Volatile so that a car switched on one thread is seen by another thread reading this field.
     */
    public volatile CarSpec car;

    /** Per-sample decay of a backfire burst. */
    public static final double burstDecay = Math.exp(-0.011337868480725623);

    public static final List cars = ArrayUtil.asList(new CarSpec[]{
            new CarSpec("Ferrari 812 Superfast · V12", 12, 950, 8900, 340, 2.2, 190, 0.55,
                    ArrayUtil.asList(new Harmonic[]{new Harmonic(420, 2.0, 0.9), new Harmonic(1250, 2.5, 0.55), new Harmonic(2600, 3.0, 0.25)}),
                    0.04, 0.3, 0.25, 0.0, 0.9),
            new CarSpec("Lamborghini Huracán · V10", 10, 1000, 8500, 260, 2.8, 150, 0.62,
                    ArrayUtil.asList(new Harmonic[]{new Harmonic(310, 1.8, 1.0), new Harmonic(980, 2.2, 0.6), new Harmonic(2200, 3.0, 0.3)}),
                    0.18, 0.35, 0.6, 0.0, 1.3),
            new CarSpec("Porsche 911 GT3 · flat-six", 6, 900, 9000, 300, 2.5, 170, 0.50,
                    ArrayUtil.asList(new Harmonic[]{new Harmonic(380, 2.0, 0.9), new Harmonic(1500, 2.0, 0.7), new Harmonic(3200, 3.0, 0.35)}),
                    0.08, 0.45, 0.35, 0.0, 1.1),
            new CarSpec("McLaren 720S · twin-turbo V8", 8, 950, 8100, 230, 3.0, 120, 0.58,
                    ArrayUtil.asList(new Harmonic[]{new Harmonic(260, 1.6, 1.0), new Harmonic(800, 2.0, 0.5), new Harmonic(1900, 3.0, 0.2)}),
                    0.06, 0.30, 0.4, 0.25, 1.1),
            new CarSpec("Bugatti Chiron · quad-turbo W16", 16, 800, 6700, 180, 3.6, 95, 0.60,
                    ArrayUtil.asList(new Harmonic[]{new Harmonic(200, 1.4, 1.0), new Harmonic(650, 2.0, 0.45), new Harmonic(1500, 2.5, 0.2)}),
                    0.05, 0.35, 0.15, 0.4, 0.8),
            new CarSpec("Lexus LFA · V10", 10, 1000, 9000, 360, 2.0, 210, 0.52,
                    ArrayUtil.asList(new Harmonic[]{new Harmonic(460, 2.2, 0.9), new Harmonic(1400, 2.5, 0.65), new Harmonic(3000, 3.0, 0.35)}),
                    0.05, 0.4, 0.3, 0.0, 1.0),
            new CarSpec("Ford Mustang GT · V8", 8, 700, 7500, 150, 4.5, 85, 0.68,
                    ArrayUtil.asList(new Harmonic[]{new Harmonic(140, 1.4, 1.2), new Harmonic(520, 1.8, 0.5), new Harmonic(1300, 2.5, 0.2)}),
                    0.90, 0.25, 0.7, 0.0, 1.5),
            new CarSpec("Nissan GT-R · twin-turbo V6", 6, 750, 7100, 240, 2.8, 130, 0.50,
                    ArrayUtil.asList(new Harmonic[]{new Harmonic(290, 1.8, 0.9), new Harmonic(1100, 2.2, 0.55), new Harmonic(2400, 3.0, 0.3)}),
                    0.10, 0.35, 0.3, 0.45, 1.0)
    });

    public EngineSimulator(ScreenTask state) {
        this.state = state;
        this.car = (CarSpec) cars.get(0);
    }

    public static SimplePair buildTuning(final CarSpec car) {
        // Seeding with the name's hash gives the same car identical arrays on every call. Gains
        // are drawn before skews, so reordering the two loops changes every value.
        Random rnd = new Random(car.name.hashCode());
        double[] harmonicGain = new double[car.cylinders];
        for (int i = 0; i < car.cylinders; i++) {
            // Gain lies in 1 ± 0.45·jitter. For jitter 0.2 that is 0.91 to 1.09, and jitter 0
            // gives exactly 1.
            harmonicGain[i] = 1.0 + (rnd.nextDouble() * 0.9 - 0.45) * car.jitter;
        }
        double[] spacingSkew = new double[car.cylinders];
        for (int i = 0; i < car.cylinders; i++) {
            spacingSkew[i] = (rnd.nextDouble() * 0.24 - 0.12) * car.jitter;
        }
        return new SimplePair(harmonicGain, spacingSkew);
    }

    public static double[] synthesizeSamples(final CarSpec car) {
        double fundamental = car.pulseFrequency;
        double decay = car.pulseDecayMs / 1000.0;
        double subDecay = 3 * decay;
        // The fixed seed 7 makes the noise identical on every call and for every car.
        Random rnd = new Random(7L);
        double[] out = new double[FRAMES];
        // Starting above zero keeps the later division finite even when the signal is all zeros.
        double peak = 1e-9;
        for (int n = 0; n < FRAMES; n++) {
            double t = n / SAMPLE_RATE;
            // pulseDecayMs must be positive: at zero, the first sample computes -0/0 and yields NaN.
            double env = Math.exp(-t / decay);
            double subEnv = Math.exp(-t / subDecay);
            double carrier = Math.sin(TWO_PI * fundamental * t) + 0.45 * Math.sin(TWO_PI * fundamental * 2.37 * t + 1.1);
            // The sub tone at half the frequency decays three times slower than the carrier, and
            // the ±0.25 noise follows the fast envelope.
            double v = carrier * env
                    + Math.sin(TWO_PI * fundamental * 0.5 * t) * (subEnv * 0.35)
                    + (rnd.nextDouble() * 2 - 1) * 0.25 * env;
            out[n] = v;
            double av = Math.abs(v);
            if (av > peak) {
                peak = av;
            }
        }
        // Normalize to the peak amplitude
        for (int n = 0; n < FRAMES; n++) {
            // Afterwards the largest magnitude is 1, unless every sample stayed below 1e-9.
            out[n] = out[n] / peak;
        }
        return out;
    }

    public final double targetRpm(CarSpec car) {
        Double rpm = this.state.service.rpm;
        if (rpm != null) {
            // 800 rpm maps to load 0 and 6500 rpm maps to load 1. The clamp allows an overshoot up
            // to 1.05 (6785 rpm) but nothing below idle. For example, 3650 rpm gives 0.5, halfway
            // between idle and redline.
            double load = MathUtil.clamp((rpm - 800.0) / 5700.0, 0.0, 1.05);
            return car.idleRpm + (car.redlineRpm - car.idleRpm) * load;
        }
        // With no rpm reading, the result falls back to the idle rpm.
        return car.idleRpm;
    }
}
