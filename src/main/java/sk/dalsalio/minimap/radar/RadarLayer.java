/*
 * Keeps one radar icon on the minimap as a secondary layer. It holds the icon's exact world X/Z,
 * its movement between the last two samples at different ticks, and the tick gap between those
 * samples, while the base layer holds the block position and world. Callers feed updates through
 * sample, or through reuse when a layer is recycled. The renderer reads the motion through the
 * accessors and polls consumeFullTexture, a one-shot flag raised on construction, on a category
 * change, on reuse or by invalidateTexture.
 */
package sk.dalsalio.minimap.radar;

import org.bukkit.Location;

import sk.dalsalio.minimap.map.MinimapLayer;
import sk.dalsalio.minimap.map.SecondaryMinimapLayer;
import sk.dalsalio.minimap.map.renderer.MinimapIconRenderer;

public final class RadarLayer extends SecondaryMinimapLayer {
    public static final String PREFIX = "__radar::";
    private RadarCategory category;
    private double exactX;
    private double exactZ;
    private double deltaX;
    private double deltaZ;
    private long sampleTick;
    /**
     * Gap used whenever a sample is rejected or the layer is reset.
     */
    private int intervalTicks = 2;
    /**
     * Starts true, so the first consumeFullTexture call after construction returns true.
     */
    private boolean fullTextureNeeded = true;

    public RadarLayer(MinimapLayer layer, Location location, RadarCategory category, long tick) {
        super(layer, new MinimapIconRenderer(category.icon()), true, false,
                location.getWorld(), location.getBlockX(), location.getBlockZ(), 0.035f);
        this.category = category;
        this.exactX = location.getX();
        this.exactZ = location.getZ();
        this.sampleTick = tick;
    }

    public void sample(Location location, RadarCategory category, long tick) {
        // Only a real category change swaps the icon renderer and asks for a full texture redraw.
        if (category != this.category) {
            this.category = category;
            setRenderer(new MinimapIconRenderer(category.icon()));
            fullTextureNeeded = true;
        }
        // Several calls within one tick only move the position; the delta and interval from the
        // earlier tick are kept.
        if (tick != sampleTick) {
            long elapsed = tick - sampleTick;
            double dx = location.getX() - exactX;
            double dz = location.getZ() - exactZ;
            // A sample counts only if it is 1 to 10 ticks after the previous one and moved less
            // than 4 blocks. For example, elapsed 3 with dx 1.5 and dz 2 gives 2.25 + 4 = 6.25 <
            // 16, so delta is (1.5, 2) and interval is 3. A 5-block move or a 12-tick gap instead
            // gives a zero delta and an interval of 2.
            boolean valid = elapsed > 0L && elapsed <= 10L && dx * dx + dz * dz < 16.0d;
            deltaX = valid ? dx : 0.0d;
            deltaZ = valid ? dz : 0.0d;
            intervalTicks = valid ? (int) elapsed : 2;
            sampleTick = tick;
        }
        // Exact coordinates are overwritten on every call, including calls repeated within one
        // tick.
        this.exactX = location.getX();
        this.exactZ = location.getZ();
        setPositionX(location.getBlockX());
        setPositionZ(location.getBlockZ());
        setWorld(location.getWorld());
    }

    public RadarCategory category() {
        return category;
    }

    /**
     * Unlike sample, this resets every field without comparing to the old state: the renderer is
     * always replaced, motion is cleared and a full texture is requested.
     */
    public void reuse(Location location, RadarCategory category, long tick) {
        this.category = category;
        setRenderer(new MinimapIconRenderer(category.icon()));
        exactX = location.getX();
        exactZ = location.getZ();
        deltaZ = 0.0d;
        deltaX = 0.0d;
        sampleTick = tick;
        intervalTicks = 2;
        setPositionX(location.getBlockX());
        setPositionZ(location.getBlockZ());
        setWorld(location.getWorld());
        invalidateTexture();
    }

    public double exactX() {
        return exactX;
    }

    public double exactZ() {
        return exactZ;
    }

    public double deltaX() {
        return deltaX;
    }

    public double deltaZ() {
        return deltaZ;
    }

    public long sampleTick() {
        return sampleTick;
    }

    public int intervalTicks() {
        return intervalTicks;
    }

    public void invalidateTexture() {
        fullTextureNeeded = true;
    }

    /**
     * Returns true at most once per invalidation, then false until something raises the flag
     * again.
     */
    public boolean consumeFullTexture() {
        boolean value = fullTextureNeeded;
        fullTextureNeeded = false;
        return value;
    }
}
