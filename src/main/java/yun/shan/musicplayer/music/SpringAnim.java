package yun.shan.musicplayer.music;

/**
 * Damped spring stepped by real elapsed time. Starts at 0 at rest.
 */
public final class SpringAnim {

    /**
     * A 50 ms step at SUB_STEP 1/240 s runs as 12 sub-steps.
     */
    private static final double MAX_DT = 0.05, SUB_STEP = 1.0 / 240;

    private final double mass, damping, stiffness;
    /**
     * value and velocity start at 0, so the first target is approached from 0.
     */
    private double value, velocity, target;
    private long lastNs;

    public SpringAnim(double mass, double damping, double stiffness) {
        this.mass = mass;
        this.damping = damping;
        this.stiffness = stiffness;
    }

    /** Sets the target, then advances by the time since the previous call. */
    public double animate(double target) {
        this.target = target;
        return animate();
    }

    /** Advances toward the last target by the time since the previous call. */
    public double animate() {
        long now = System.nanoTime();
        // The first call has no previous time and does not move; a stall counts as 50 ms at most.
        double dt = lastNs == 0L ? 0 : Math.min(MAX_DT, (now - lastNs) / 1e9);
        lastNs = now;
        // Small equal sub-steps keep stiff springs stable at any frame rate.
        int n = (int) Math.ceil(dt / SUB_STEP);
        for (int i = 0; i < n; i++) {
            // velocity is updated first, and the new velocity then moves value.
            double h = dt / n;
            velocity += (stiffness * (target - value) - damping * velocity) / mass * h;
            value += velocity * h;
        }
        return value;
    }

    public double getValue() {
        return value;
    }
}
