/*
 * Smooths a player's horizontal position from tick to tick for the legacy minimap path. observe
 * records the latest movement delta, keeping it only when it is finite, nonzero and at most 8
 * blocks on each axis. sample then takes one raw position per tick; when that position directly
 * follows the previous tick's, it lags, blends and clamps the position against the motion
 * predicted from the recorded delta. Results are kept as exact doubles and as the inherited x, z,
 * dx, dz fields rounded to 1/32 units, and sample reports whether any of them changed. reset drops
 * the tick history so the next sample starts over.
 */
package sk.dalsalio.minimap.clientside.gui;

final class LegacyPlayerPose extends GuiPlayerPose {
    double exactX;
    double exactZ;
    double previousExactX;
    double previousExactZ;
    private double inputX;
    private double inputZ;
    /**
     * Tick of the latest sample whose position differed from the one before it; Long.MIN_VALUE
     * means no such move in the current unbroken run of ticks.
     */
    private long lastInputMove = Long.MIN_VALUE;
    private double observedX;
    private double observedZ;
    private double observedDx;
    private double observedDz;
    /**
     * Long.MIN_VALUE means nothing has been observed yet; sample trusts the observed delta only
     * while it is at most 2 ticks old.
     */
    private long observedTick = Long.MIN_VALUE;
    private double inputDx;
    private double inputDz;

    /**
     * Stores the move from (fromX, fromZ) to the observed point for the next sample to use.
     * Example: 10.0 to 10.5 keeps dx 0.5, while a 9-block jump or a zero move leaves the earlier
     * observation in place.
     */
    void observe(double fromX, double fromZ, double observedX, double observedZ, long tick) {
        double dx = observedX - fromX;
        double dz = observedZ - fromZ;
        if (!Double.isFinite(dx) || !Double.isFinite(dz)
                || Math.abs(dx) > 8 || Math.abs(dz) > 8
                || dx == 0 && dz == 0) {
            return;
        }
        this.observedX = observedX;
        this.observedZ = observedZ;
        observedDx = dx;
        observedDz = dz;
        observedTick = tick;
    }

    @Override
    boolean sample(double inputX, double inputZ, long inputTick) {
        // Non-finite input, or a second sample for a tick already taken, changes nothing and
        // reports false.
        if (!Double.isFinite(inputX) || !Double.isFinite(inputZ)
                || initialized && inputTick == tick) {
            return false;
        }
        // Continuous means exactly the next tick and a move of at most 8 blocks on each axis from
        // the last input.
        boolean continuous = initialized && inputTick == tick + 1
                && Math.abs(inputX - this.inputX) <= 8
                && Math.abs(inputZ - this.inputZ) <= 8;
        boolean changed = inputX != this.inputX || inputZ != this.inputZ;
        double observedX = inputX;
        double observedZ = inputZ;
        // A continuous sample shows the previous input, one tick behind. When the input also
        // changed two ticks ago it shows the midpoint instead; for example, previous 10 and new 11
        // give 10.5.
        if (continuous) {
            observedX = this.inputX;
            observedZ = this.inputZ;
            if (changed && lastInputMove == inputTick - 2) {
                observedX = (this.inputX + inputX) * 0.5;
                observedZ = (this.inputZ + inputZ) * 0.5;
            }
            // Measures how far the shown position lies along the predicted direction from exactX
            // plus inputDx. The part within 1.25 times the speed is removed and only a quarter of
            // any excess is kept. Example: speed 0.2 and projection 0.5 give overshoot 0.25,
            // corrected 0.0625 and correction -0.4375.
            double speed = Math.hypot(inputDx, inputDz);
            if (speed > 1.0E-5
                    && observedTick != Long.MIN_VALUE
                    && inputTick - observedTick <= 2
                    && (changed || lastInputMove >= inputTick - 1)) {
                double predictedX = exactX + inputDx;
                double predictedZ = exactZ + inputDz;
                double directionX = inputDx / speed;
                double directionZ = inputDz / speed;
                double projection = (observedX - predictedX) * directionX
                        + (observedZ - predictedZ) * directionZ;
                double overshoot = Math.abs(projection) - speed * 1.25;
                double corrected = Math.copySign(Math.max(0, overshoot), projection) * 0.25;
                double correction = corrected - projection;
                observedX += directionX * correction;
                observedZ += directionZ * correction;
            }
        }
        // The observed delta drives the next prediction only when this input sits within 1e-5 of
        // the point observe last saw and that observation is at most 2 ticks old; otherwise
        // prediction is off.
        boolean usable = observedTick != Long.MIN_VALUE
                && inputTick - observedTick <= 2
                && Math.abs(inputX - this.observedX) < 1.0E-5
                && Math.abs(inputZ - this.observedZ) < 1.0E-5;
        inputDx = usable ? observedDx : 0;
        inputDz = usable ? observedDz : 0;
        this.inputX = inputX;
        this.inputZ = inputZ;
        // lastInputMove is updated only after the checks above have read its old value.
        if (!continuous) lastInputMove = Long.MIN_VALUE;
        if (changed) lastInputMove = inputTick;
        long nextX = Math.round(observedX * 32);
        long nextZ = Math.round(observedZ * 32);
        long stepX = nextX - x;
        long stepZ = nextZ - z;
        // An inline step is kept only when the run is unbroken and GuiMotion.continuous accepts
        // the 1/32-unit step; otherwise dx and dz become 0.
        boolean inlineStep = continuous && GuiMotion.continuous(stepX, stepZ);
        int nextDx = inlineStep ? (int) stepX : 0;
        int nextDz = inlineStep ? (int) stepZ : 0;
        // Compares the new values with the old ones, so it has to run before the fields below are
        // overwritten.
        boolean poseChanged = !initialized
                || observedX != exactX
                || observedZ != exactZ
                || exactX != previousExactX
                || exactZ != previousExactZ
                || nextX != x
                || nextZ != z
                || nextDx != dx
                || nextDz != dz;
        // After an inline step, previous keeps the old exact position so consumers can
        // interpolate. After a break it equals the new position, so nothing interpolates across
        // the jump.
        previousExactX = inlineStep ? exactX : observedX;
        previousExactZ = inlineStep ? exactZ : observedZ;
        exactX = observedX;
        exactZ = observedZ;
        x = nextX;
        z = nextZ;
        dx = nextDx;
        dz = nextDz;
        tick = inputTick;
        initialized = true;
        return poseChanged;
    }

    @Override
    double x() {
        return exactX;
    }

    @Override
    double z() {
        return exactZ;
    }

    @Override
    double previousX() {
        return previousExactX;
    }

    @Override
    double previousZ() {
        return previousExactZ;
    }

    @Override
    void reset() {
        // The exact coordinates and the last input stay as they are; clearing initialized makes
        // the next sample non-continuous.
        initialized = false;
        dx = dz = 0;
        inputDx = inputDz = 0;
        observedTick = Long.MIN_VALUE;
    }
}
