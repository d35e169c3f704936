/*
 * Extends a secondary minimap layer into a marker that also carries a world id, an optional
 * maximum visible distance, a category, creation and expiry times and a public flag. The world is
 * kept as a UUID and looked up through Bukkit each time, so a marker can stay bound to a world
 * that is not loaded. Every constructor except the eight-argument one chains to the
 * twelve-argument one, which replaces a null category with GENERAL and a null createdAt with the
 * current time.
 */
package sk.dalsalio.minimap.map.marker;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;

import sk.dalsalio.minimap.map.MinimapLayer;
import sk.dalsalio.minimap.map.SecondaryMinimapLayer;
import sk.dalsalio.minimap.map.renderer.SecondaryMinimapLayerRenderer;

public class MarkerMinimapLayer extends SecondaryMinimapLayer {

    /**
     * When set, this id overrides the world held by the superclass.
     */
    private UUID storedWorldId;
    /**
     * Null or a value of zero or less means unlimited distance, which is how MarkerLimits reads
     * it.
     */
    private Integer maxVisibleDistance;
    private MarkerCategory category;
    private Long createdAt;
    /**
     * Null or a value of zero or less means the marker never expires.
     */
    private Long expiresAt;

    /** Whether this marker is public. */
    private boolean publicMarker;

    /**
     * Calls super.getWorld() for the fallback because the override below calls this method, and
     * calling it would recurse.
     */
    public UUID getWorldId() {
        World w = super.getWorld();
        return storedWorldId != null ? storedWorldId : (w == null ? null : w.getUID());
    }

    public void setWorldId(UUID uuid) {
        this.storedWorldId = uuid;
    }

    /**
     * Returns null when no id is known or the world is not loaded, even if the superclass holds a
     * World object.
     */
    @Override
    public World getWorld() {
        UUID id = getWorldId();
        return id == null ? null : Bukkit.getWorld(id);
    }

    @Override
    public void setWorld(World world) {
        super.setWorld(world);
        // Clearing the id on null makes getWorldId fall back to the superclass world.
        this.storedWorldId = world == null ? null : world.getUID();
    }

    /**
     * True when this marker is pinned to a world that is not currently loaded.
     */
    public boolean hasUnavailableWorld() {
        // Example: an id is stored but Bukkit.getWorld returns null for it, so this returns true.
        return getWorldId() != null && getWorld() == null;
    }

    /** Whether this marker is public. */
    public boolean isPublic() {
        return publicMarker;
    }

    public void setPublic(boolean publicMarker) {
        this.publicMarker = publicMarker;
    }

    /**
     * This constructor does not chain, so createdAt and expiresAt stay null here.
     */
    public MarkerMinimapLayer(
            MinimapLayer layer,
            SecondaryMinimapLayerRenderer renderer,
            boolean trackLocation,
            boolean keepOnEdge,
            World world,
            int x,
            int z,
            float depth) {
        super(layer, renderer, trackLocation, keepOnEdge, world, x, z, depth);
        this.maxVisibleDistance = null;
        this.category = MarkerCategory.GENERAL;
    }

    public MarkerMinimapLayer(
            MinimapLayer layer,
            SecondaryMinimapLayerRenderer renderer,
            boolean trackLocation,
            boolean keepOnEdge,
            World world,
            int x,
            int z,
            float depth,
            Integer maxVisibleDistance) {
        // Chains with the category set to GENERAL.
        this(
                layer,
                renderer,
                trackLocation,
                keepOnEdge,
                world,
                x,
                z,
                depth,
                maxVisibleDistance,
                MarkerCategory.GENERAL);
    }

    public MarkerMinimapLayer(
            MinimapLayer layer,
            SecondaryMinimapLayerRenderer renderer,
            boolean trackLocation,
            boolean keepOnEdge,
            World world,
            int x,
            int z,
            float depth,
            Integer maxVisibleDistance,
            MarkerCategory category) {
        // Stamps the creation time as now and leaves the marker with no expiry.
        this(
                layer,
                renderer,
                trackLocation,
                keepOnEdge,
                world,
                x,
                z,
                depth,
                maxVisibleDistance,
                category,
                System.currentTimeMillis(),
                null);
    }

    public MarkerMinimapLayer(
            MinimapLayer layer,
            SecondaryMinimapLayerRenderer renderer,
            boolean trackLocation,
            boolean keepOnEdge,
            World world,
            int x,
            int z,
            float depth,
            Integer maxVisibleDistance,
            MarkerCategory category,
            Long createdAt,
            Long expiresAt) {
        super(layer, renderer, trackLocation, keepOnEdge, world, x, z, depth);
        this.maxVisibleDistance = maxVisibleDistance;
        this.category = category == null ? MarkerCategory.GENERAL : category;
        this.createdAt = createdAt != null ? createdAt : System.currentTimeMillis();
        this.expiresAt = expiresAt;
    }

    public Integer getMaxVisibleDistance() {
        return maxVisibleDistance;
    }

    public void setMaxVisibleDistance(Integer maxVisibleDistance) {
        this.maxVisibleDistance = maxVisibleDistance;
    }

    public MarkerCategory getCategory() {
        return category;
    }

    public void setCategory(MarkerCategory category) {
        // Uses the same null-to-GENERAL rule as the constructor, so getCategory never returns
        // null.
        this.category = category == null ? MarkerCategory.GENERAL : category;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Long createdAt) {
        // Null is stored as given, with no replacement by the current time.
        this.createdAt = createdAt;
    }

    public Long getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(Long expiresAt) {
        this.expiresAt = expiresAt;
    }

    public boolean isExpired(long now) {
        // Expiry is inclusive. Example: with expiresAt 1000, a now of 1000 counts as expired and
        // 999 does not.
        return expiresAt != null && expiresAt > 0L && now >= expiresAt;
    }
}
