/*
 * A mutable holder that joins a fixed base MinimapLayer with a renderer, a world, an X/Z block
 * position, a depth and two flags. Every field except baseLayer can be replaced after construction
 * through its setter.
 */
package sk.dalsalio.minimap.map;

import org.bukkit.World;

import sk.dalsalio.minimap.map.renderer.SecondaryMinimapLayerRenderer;

public class SecondaryMinimapLayer {
    /**
     * Set once in the constructor; it has no setter.
     */
    private final MinimapLayer baseLayer;
    private SecondaryMinimapLayerRenderer renderer;
    private boolean trackLocation;
    private boolean keepOnEdge;
    private World world;
    /**
     * Only X and Z are stored, with no height coordinate.
     */
    private int positionX;
    private int positionZ;
    private float depth;

    public MinimapLayer getBaseLayer() {
        return baseLayer;
    }

    public SecondaryMinimapLayerRenderer getRenderer() {
        return renderer;
    }

    public boolean isTrackLocation() {
        return trackLocation;
    }

    public boolean isKeepOnEdge() {
        return keepOnEdge;
    }

    public World getWorld() {
        return world;
    }

    public int getPositionX() {
        return positionX;
    }

    public int getPositionZ() {
        return positionZ;
    }

    public float getDepth() {
        return depth;
    }

    /**
     * Replaces the renderer in place, so later getRenderer calls return the new one.
     */
    public void setRenderer(SecondaryMinimapLayerRenderer renderer) {
        this.renderer = renderer;
    }

    public void setTrackLocation(boolean trackLocation) {
        this.trackLocation = trackLocation;
    }

    public void setKeepOnEdge(boolean keepOnEdge) {
        this.keepOnEdge = keepOnEdge;
    }

    public void setWorld(World world) {
        this.world = world;
    }

    public void setPositionX(int positionX) {
        this.positionX = positionX;
    }

    public void setPositionZ(int positionZ) {
        this.positionZ = positionZ;
    }

    public void setDepth(float depth) {
        this.depth = depth;
    }

    /**
     * Stores each argument as given, without null checks or range checks.
     */
    public SecondaryMinimapLayer(MinimapLayer baseLayer, SecondaryMinimapLayerRenderer renderer, boolean trackLocation, boolean keepOnEdge, World world, int positionX, int positionZ, float depth) {
        this.baseLayer = baseLayer;
        this.renderer = renderer;
        this.trackLocation = trackLocation;
        this.keepOnEdge = keepOnEdge;
        this.world = world;
        this.positionX = positionX;
        this.positionZ = positionZ;
        this.depth = depth;
    }
}
