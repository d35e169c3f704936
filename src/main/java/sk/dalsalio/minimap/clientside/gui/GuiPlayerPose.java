/*
 * Tracks a player position snapped to 1/8 blocks, reporting whether each tick's sample changed the
 * position or motion.
 */
package sk.dalsalio.minimap.clientside.gui;

/**
 * Player position in 1/32-block units, snapped to 1/8 blocks, together with
 * the motion since the previous tick when that tick was sampled.
 */
class GuiPlayerPose {

    long x;
    long z;
    long tick;
    int dx;
    int dz;
    boolean initialized;

    boolean sample(double worldX, double worldZ, long observationTick) {
        if (!Double.isFinite(worldX) || !Double.isFinite(worldZ)) return false;
        // For example, 1.3 gives round(10.4) * 4 = 40, which is 1.25 blocks.
        long nextX = Math.round(worldX * 8.0) * 4L;
        long nextZ = Math.round(worldZ * 8.0) * 4L;
        long ddx = nextX - x;
        long ddz = nextZ - this.z;
        // Motion is kept only for the very next tick and within ±8 blocks; otherwise it is 0.
        boolean contiguous = initialized && observationTick == tick + 1L && GuiMotion.continuous(ddx, ddz);
        int nextDx = contiguous ? (int) ddx : 0;
        int nextDz = contiguous ? (int) ddz : 0;
        boolean changed = !initialized || nextX != x || nextZ != z || nextDx != dx || nextDz != dz;
        x = nextX;
        z = nextZ;
        dx = nextDx;
        dz = nextDz;
        tick = observationTick;
        initialized = true;
        return changed;
    }

    double x() {
        return x / 32.0;
    }

    double z() {
        return z / 32.0;
    }

    /**
     * Equals x() when the motion was zeroed.
     */
    double previousX() {
        return (x - dx) / 32.0;
    }

    double previousZ() {
        return (z - dz) / 32.0;
    }

    /**
     * Keeps x, z and tick, but the next sample always reports a change and zero motion.
     */
    void reset() {
        initialized = false;
        dx = 0;
        dz = 0;
    }
}
