package sk.dalsalio.minimap.map;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.minimap.DalsalioMinimap;
import sk.dalsalio.minimap.clientside.MinimapPacketSender;
import sk.dalsalio.minimap.clientside.gui.GuiMinimapPacketSender;
import sk.dalsalio.minimap.config.Config;
import sk.dalsalio.minimap.map.renderer.MinimapLayerRenderer;
import sk.dalsalio.minimap.map.renderer.encoder.PrimaryMapEncoder;
import sk.dalsalio.minimap.map.renderer.encoder.SecondaryMapEncoder;
import sk.dalsalio.minimap.map.renderer.world.cache.CacheableWorldMinimapRenderer;
import sk.dalsalio.minimap.radar.RadarCategory;

/**
 * A player's minimap: the terrain layer, the secondary layers (player arrow, coordinates, markers, radar, …) by key,
 * the display settings, the combat zoom and the death point.
 */
public class Minimap {
    /** Zoom factor while in combat; the client animates between 1 and this factor. */
    public static final float COMBAT_ZOOM = 2F;
    /** Ticks a zoom change takes; below 32, as the client tells animations apart by their start tick & 31. */
    public static final int ZOOM_TICKS = 20;
    /** Ticks without combat after which the combat zoom returns. */
    public static final int COMBAT_TICKS = 100;
    private static final String THEME_PREFERENCE = "map-frame-theme";

    private final Player holder;
    private final MinimapLayer primaryLayer;
    private final LinkedHashMap<String, SecondaryMinimapLayer> secondaryLayers;
    private final Map<RadarCategory, Boolean> radar = new EnumMap<>(RadarCategory.class);
    /**
     * Three slots. An index outside 0-2 throws.
     */
    private final MinimapPreset[] presets = new MinimapPreset[3];
    private MinimapScreenPosition screenPosition;
    private MinimapSize size;
    private MinimapShape shape;
    private boolean dangerRingEnabled;
    private boolean fogStylingEnabled;
    private boolean coordinatesEnabled;
    private boolean combatZoomEnabled;
    /**
     * On by default, regardless of config.
     */
    private boolean radarMasterEnabled = true;
    /**
     * Kept in 0-5. colorProfile and zoomLevel are kept in 0-2.
     */
    private int frameStyle;
    private int colorProfile;
    private int zoomLevel;
    private Location deathPoint;

    private boolean inCombat;
    /**
     * Game tick of the latest combat, used for expiry.
     */
    private long lastCombat;
    private boolean zooming;
    private float zoomFrom = 1F;
    private float zoomTarget = 1F;
    private long zoomStart;

    public Minimap(Player holder, MinimapScreenPosition screenPosition, MinimapLayer primaryLayer,
                   Map<String, SecondaryMinimapLayer> secondaryLayers) {
        Config config = Config.instance();
        this.holder = holder;
        this.screenPosition = screenPosition;
        this.primaryLayer = primaryLayer;
        // Copied again, so the map passed in is not shared. Null gives an empty map.
        this.secondaryLayers = secondaryLayers == null ? new LinkedHashMap<>() : new LinkedHashMap<>(secondaryLayers);
        // Defaults are read once, at construction.
        this.size = config.defaultSize;
        this.shape = config.defaultShape;
        this.dangerRingEnabled = config.defaultDangerRingEnabled;
        this.fogStylingEnabled = config.defaultFogStylingEnabled;
        this.coordinatesEnabled = config.coordinates.enabled;
        this.combatZoomEnabled = config.defaultCombatZoomEnabled;
        radar.put(RadarCategory.AGGRESSIVE, config.radar.defaultAggressiveEnabled);
        radar.put(RadarCategory.NEUTRAL, config.radar.defaultNeutralEnabled);
        radar.put(RadarCategory.FRIENDLY, config.radar.defaultFriendlyEnabled);
    }

    public Player holder() {
        return holder;
    }

    public MinimapLayer primaryLayer() {
        return primaryLayer;
    }

    /**
     * The live map: callers add and remove layers on it directly.
     */
    public LinkedHashMap<String, SecondaryMinimapLayer> secondaryLayers() {
        return secondaryLayers;
    }

    /** Encodes the terrain layer with the current settings and sends it, then every secondary layer. */
    public void update(MinimapProvider provider) {
        MinimapPacketSender sender = provider.packetSender();
        // 128 x 128 = 16384 bytes, one per map pixel.
        byte[] data = new byte[16384];
        MinimapLayerRenderer renderer = primaryLayer.renderer();
        // The GUI sender reads cached terrain itself; other renderers draw the map around the holder.
        if (renderer != null && !(sender instanceof GuiMinimapPacketSender
                && renderer instanceof CacheableWorldMinimapRenderer)) {
            renderer.render(this, primaryLayer, data);
        }
        // The GUI sender sees the buffer before the encoder runs.
        if (sender instanceof GuiMinimapPacketSender gui) gui.captureTerrain(this, data);
        PrimaryMapEncoder.encodePrimaryLayer(this, data);
        sender.updateLayer(holder, primaryLayer, 0, 0, 128, 128, data);
        // Iterates over a key copy, so a layer update may add or remove layers. The order is
        // insertion order.
        for (String key : List.copyOf(secondaryLayers.keySet())) updateSecondaryLayer(provider, key);
    }

    /** Spawns the layers anew (those of other worlds stay hidden, as do the markers the holder hid) and updates. */
    public void respawn(MinimapProvider provider) {
        MinimapPacketSender sender = provider.packetSender();
        // Despawned before spawning, so the client never holds duplicate frames. update runs last,
        // so the new frames get data.
        sender.despawnMinimap(this);
        sender.spawnMinimap(this);
        if (provider instanceof DalsalioMinimap plugin) plugin.menuListener().applyHiddenMarkers(this);
        update(provider);
    }

    /** Encodes and sends one secondary layer; layers of another world than the holder's are skipped. */
    public void updateSecondaryLayer(MinimapProvider provider, String key) {
        SecondaryMinimapLayer layer = secondaryLayers.get(key);
        // && binds tighter than ||: a layer is skipped only if it is missing, or bound to a world
        // other than the holder's. Layers with a null world are always sent.
        if (layer == null || layer.getWorld() != null && !layer.getWorld().equals(holder.getWorld())) return;
        MinimapPacketSender sender = provider.packetSender();
        // Icons the GUI draws from glyphs only need their header rows.
        if (sender instanceof GuiMinimapPacketSender gui && gui.updateIconLayer(this, layer)) return;
        byte[] data = new byte[16384];
        // Without a renderer, an all-zero buffer is still encoded and sent.
        if (layer.getRenderer() != null) layer.getRenderer().render(this, layer, data);
        SecondaryMapEncoder.encodeSecondaryLayer(this, layer, data);
        sender.updateLayer(holder, layer.getBaseLayer(), 0, 0, 128, 128, data);
    }

    public MinimapScreenPosition screenPosition() {
        return screenPosition;
    }

    public void screenPosition(MinimapScreenPosition screenPosition) {
        this.screenPosition = screenPosition;
    }

    public MinimapSize size() {
        return size;
    }

    public void size(MinimapSize size) {
        this.size = size;
    }

    public MinimapShape shape() {
        return shape;
    }

    public void shape(MinimapShape shape) {
        this.shape = shape;
    }

    public boolean dangerRingEnabled() {
        return dangerRingEnabled;
    }

    public void dangerRingEnabled(boolean enabled) {
        this.dangerRingEnabled = enabled;
    }

    /** Sets the danger ring from saved settings. */
    public void restoreDangerRing(boolean enabled) {
        dangerRingEnabled(enabled);
    }

    public boolean fogStylingEnabled() {
        return fogStylingEnabled;
    }

    public void fogStylingEnabled(boolean enabled) {
        this.fogStylingEnabled = enabled;
    }

    public boolean coordinatesEnabled() {
        return coordinatesEnabled;
    }

    public void coordinatesEnabled(boolean enabled) {
        this.coordinatesEnabled = enabled;
    }

    /** The frame drawn: the HUD theme's while the frame follows it, otherwise the chosen one (0-5). */
    public int frameStyle() {
        // Follows the theme's frame while the preference is on. Otherwise it uses the stored
        // choice.
        return frameFollowsTheme()
                ? DalsalioHUD.getInstance().storage().theme(holder.getUniqueId()).minimapFrame() : frameStyle;
    }

    /** Chooses a frame, which stops following the HUD theme. */
    public void frameStyle(int style) {
        restoreFrameStyle(style);
        // The style is stored first, so turning off theme following shows it at once.
        frameFollowsTheme(false);
    }

    /** Sets the chosen frame from saved settings, leaving the theme choice as it is. */
    public void restoreFrameStyle(int style) {
        // Clamped: 7 becomes 5 and -1 becomes 0.
        this.frameStyle = Math.max(0, Math.min(5, style));
    }

    /** Stored as the player's HUD preference "map-frame-theme", which choosing a HUD theme turns on. */
    public boolean frameFollowsTheme() {
        DalsalioHUD hud = DalsalioHUD.getInstance();
        // Without a HUD instance this is false, so the chosen frame is used. The preference
        // defaults to true.
        return hud != null && hud.storage().preference(holder.getUniqueId(), THEME_PREFERENCE, true);
    }

    public void frameFollowsTheme(boolean follow) {
        // Writes only when the value changes.
        if (follow != frameFollowsTheme())
            DalsalioHUD.getInstance().storage().setPreference(holder.getUniqueId(), THEME_PREFERENCE, follow);
    }

    public int colorProfile() {
        return colorProfile;
    }

    public void colorProfile(int profile) {
        this.colorProfile = Math.max(0, Math.min(2, profile));
    }

    public boolean combatZoomEnabled() {
        return combatZoomEnabled;
    }

    /** Turning the combat zoom off also drops a running one. */
    public void combatZoomEnabled(boolean enabled) {
        this.combatZoomEnabled = enabled;
        // Reset at the holder's current world time, without animation.
        if (!enabled && (inCombat || zooming || zoomTarget != 1F)) resetCombatZoom(holder.getWorld().getGameTime());
    }

    /** 0 = farthest, 1 = far, 2 = near. */
    public int zoomLevel() {
        return zoomLevel;
    }

    public void zoomLevel(int level) {
        this.zoomLevel = Math.max(0, Math.min(2, level));
    }

    public boolean radarMasterEnabled() {
        return radarMasterEnabled;
    }

    public void radarMasterEnabled(boolean enabled) {
        this.radarMasterEnabled = enabled;
    }

    public boolean radarEnabled(RadarCategory category) {
        // The constructor fills AGGRESSIVE, NEUTRAL and FRIENDLY. A category never put unboxes
        // null and throws.
        return radar.get(category);
    }

    public void radarEnabled(RadarCategory category, boolean enabled) {
        radar.put(category, enabled);
    }

    public boolean anyRadarEnabled() {
        // Ignores the master switch.
        return radar.containsValue(true);
    }

    /** The preset saved in slot 0-2, or null. */
    public MinimapPreset preset(int slot) {
        return presets[slot];
    }

    public void preset(int slot, MinimapPreset preset) {
        presets[slot] = preset;
    }

    /** Starts or prolongs combat; true when the zoom starts to change. */
    public boolean markCombat(long time) {
        if (!combatZoomEnabled) return false;
        // Updated on every hit, so continued combat keeps postponing expiry.
        lastCombat = time;
        if (inCombat) return false;
        inCombat = true;
        // False when the zoom is already heading to 2.
        return zoomTo(COMBAT_ZOOM, time);
    }

    /** Ends combat after {@link #COMBAT_TICKS} without any; true when the zoom starts to change back. */
    public boolean expireCombat(long time) {
        // Last hit at tick 1000: combat ends at tick 1100 or later.
        return inCombat && time - lastCombat >= COMBAT_TICKS && endCombat(time);
    }

    /** Ends the zoom animation once its ticks have passed; true when it just ended. */
    public boolean settleCombatZoom(long time) {
        // A zoom started at tick 500 settles at tick 520 or later.
        if (!zooming || time - zoomStart < ZOOM_TICKS) return false;
        zooming = false;
        // From now on, renderZoomAt returns the target steadily.
        zoomFrom = zoomTarget;
        return true;
    }

    /** Ends combat at once (death); true when the zoom starts to change back. */
    public boolean endCombat(long time) {
        if (!inCombat) return false;
        inCombat = false;
        return zoomTo(1F, time);
    }

    /** Drops combat and zoom without animation (another world has another game time). */
    public void resetCombatZoom(long time) {
        inCombat = false;
        zooming = false;
        zoomFrom = 1F;
        zoomTarget = 1F;
        zoomStart = time;
    }

    private boolean zoomTo(float target, long time) {
        // No restart when already heading to this target.
        if (target == zoomTarget) return false;
        // Starting from the current value avoids a jump on reversal. A 1 to 2 zoom reversed 10
        // ticks in starts from 1.5.
        zoomFrom = renderZoomAt(time);
        zoomTarget = target;
        zoomStart = time;
        zooming = true;
        return true;
    }

    /** The combat zoom factor at the game tick, moving linearly from the start over {@link #ZOOM_TICKS}. */
    public float renderZoomAt(long tick) {
        if (!zooming || tick - zoomStart >= ZOOM_TICKS) return zoomTarget;
        // Before the start tick, the zoom holds at the start value.
        if (tick <= zoomStart) return zoomFrom;
        // From 1 to 2, five ticks in: 1 + 1 * 5 / 20 = 1.25.
        return zoomFrom + (zoomTarget - zoomFrom) * (tick - zoomStart) / ZOOM_TICKS;
    }

    public float renderZoomTarget() {
        return zoomTarget;
    }

    public float renderZoomFrom() {
        return zoomFrom;
    }

    public int renderZoomStartTick() {
        // Narrowing keeps the low bits, and the client reads only start & 31.
        return (int) zoomStart;
    }

    /** Records the death point and shows its marker. */
    public void setDeathPoint(MinimapProvider provider, Location location) {
        this.deathPoint = location;
        // The marker is shown before the "death_point" layer is sent. updateSecondaryLayer ignores
        // the key while no such layer exists.
        DeathMarkerController.show(this, provider, location);
        updateSecondaryLayer(provider, "death_point");
    }

    public Location getDeathPoint() {
        return deathPoint;
    }

    public void resetDeathPoint(MinimapProvider provider) {
        this.deathPoint = null;
        DeathMarkerController.clear(this, provider);
    }
}
