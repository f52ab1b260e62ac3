/*
 * A damped spring that eases one value toward a target over time, used by CompassGauge for the
 * heading, slope and roll of the compass sphere. The spring is given by its natural angular
 * frequency (rad/s) and its damping ratio; both gauge springs are under-damped (ratio below 1),
 * so the value swings a little past the target and then settles on it, like the card of a
 * liquid-filled car compass. Each frame advances the spring by the exact solution of
 * x'' = -omega^2 x - 2 zeta omega x' over the elapsed time, so large or uneven frame steps
 * neither overshoot wildly nor blow up, as an Euler step could.
 */
package app.car;

public final class DampedSpring {
    /** Below these distances (degrees) and speeds (degrees per second) the spring is at rest. */
    public static final float SETTLE_DISTANCE = 0.05f;
    public static final float SETTLE_SPEED = 0.05f;

    /** Natural angular frequency omega, in rad/s. */
    public final float naturalFrequency;
    /** Damping ratio zeta: below 1 under-damped, 1 critical, above 1 over-damped. */
    public final float dampingRatio;
    /** zeta * omega: the rate at which the swing dies away, per second. */
    public final float decay;
    /**
     * The damped angular frequency omega * sqrt(1 - zeta^2), in rad/s, for an under-damped spring;
     * for critical or over-damping it is sqrt(zeta^2 - 1) * omega, the spread of the two decay
     * rates (0 when critical).
     */
    public final float frequency;

    /** The current value and its rate of change per second; CompassGauge also writes both. */
    public float value;
    public float velocity;

    public DampedSpring(float naturalFrequency, float dampingRatio) {
        this.naturalFrequency = naturalFrequency;
        this.dampingRatio = dampingRatio;
        this.decay = dampingRatio * naturalFrequency;
        this.frequency = (float) (naturalFrequency * Math.sqrt(Math.abs(1.0d - (double) dampingRatio * dampingRatio)));
    }

    /** Whether the value rests on target: close enough and hardly moving. */
    public final boolean isSettled(float target) {
        return Math.abs(this.value - target) < SETTLE_DISTANCE && Math.abs(this.velocity) < SETTLE_SPEED;
    }

    /**
     * Like isSettled for an angle in degrees: the distance is measured the short way round the
     * circle, so a value of 359.99 rests on a target of 0 or of 720.
     */
    public final boolean isAngleSettled(float target) {
        float offset = ((this.value - target) % 360.0f + 540.0f) % 360.0f - 180.0f;
        return Math.abs(offset) < SETTLE_DISTANCE && Math.abs(this.velocity) < SETTLE_SPEED;
    }

    /** Advances the spring by dt seconds toward target, updating value and velocity. */
    public final void step(float target, float dt) {
        if (!(dt > 0.0f)) {
            return;
        }
        double offset = this.value - target;
        double v = this.velocity;
        double t = dt;
        double a = this.decay;
        double w = this.frequency;
        double x;
        double nv;
        if (this.dampingRatio < 1.0f && w > 1.0E-6d) {
            // Under-damped: x(t) = e^(-a t)(offset cos wt + B sin wt), with B chosen so that
            // x'(0) = v: -a offset + B w = v.
            double e = Math.exp(-a * t);
            double c = Math.cos(w * t);
            double s = Math.sin(w * t);
            double b = (v + a * offset) / w;
            x = e * (offset * c + b * s);
            nv = e * ((b * w - a * offset) * c - (offset * w + a * b) * s);
        } else if (w <= 1.0E-6d) {
            // Critically damped: x(t) = e^(-a t)(offset + (v + a offset) t).
            double e = Math.exp(-a * t);
            double b = v + a * offset;
            x = e * (offset + b * t);
            nv = e * (b - a * (offset + b * t));
        } else {
            // Over-damped: two real decay rates r1 = -a + w and r2 = -a - w, with
            // x(t) = c1 e^(r1 t) + c2 e^(r2 t), c1 + c2 = offset and r1 c1 + r2 c2 = v.
            double r1 = -a + w;
            double r2 = -a - w;
            double c2 = (r1 * offset - v) / (r1 - r2);
            double c1 = offset - c2;
            double e1 = Math.exp(r1 * t);
            double e2 = Math.exp(r2 * t);
            x = c1 * e1 + c2 * e2;
            nv = c1 * r1 * e1 + c2 * r2 * e2;
        }
        this.value = (float) (target + x);
        this.velocity = (float) nv;
    }
}
