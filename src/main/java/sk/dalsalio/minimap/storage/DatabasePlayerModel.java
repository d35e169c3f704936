/*
 * Defines the ORMLite row for the "player" table, keyed by the player's UUID. Each row holds
 * minimap placement, size and shape, feature toggles, radar settings, three presets, a last-seen
 * value and a death location. The player's markers are not a column here; they come from a foreign
 * collection. Apart from the primitive enabled flag, every setting is a boxed type, so a column
 * can be null. Callers have to read null as "not set".
 */
package sk.dalsalio.minimap.storage;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.UUID;

import org.bukkit.Location;

import sk.dalsalio.minimap.map.MinimapScreenPosition;
import sk.dalsalio.minimap.map.MinimapShape;
import sk.dalsalio.minimap.map.MinimapSize;

/**
 * Fields without a columnName use ORMLite's default column name, which is the field name.
 */
@DatabaseTable(tableName = "player")
public class DatabasePlayerModel {
    /**
     * Primary key, so each player UUID has at most one row.
     */
    @DatabaseField(id = true, dataType = DataType.UUID)
    private UUID holder;
    /**
     * Primitive, so it always has a value; on a fresh instance it is false.
     */
    @DatabaseField
    private boolean enabled;
    /**
     * Enum columns use ORMLite's default enum handling, which stores the constant's name. Renaming
     * a constant breaks reading rows that hold the old name.
     */
    @DatabaseField
    private MinimapScreenPosition position;
    @DatabaseField
    private MinimapSize size;
    @DatabaseField
    private MinimapShape shape;
    /**
     * Boxed so null can stand for a value that was never stored, apart from an explicit false. The
     * same holds for the other Boolean and Integer settings below.
     */
    @DatabaseField(columnName = "danger_ring_enabled")
    private Boolean dangerRingEnabled;
    @DatabaseField(columnName = "fog_styling_enabled")
    private Boolean fogStylingEnabled;
    @DatabaseField(columnName = "radar_aggressive_enabled")
    private Boolean radarAggressiveEnabled;
    @DatabaseField(columnName = "radar_neutral_enabled")
    private Boolean radarNeutralEnabled;
    @DatabaseField(columnName = "radar_friendly_enabled")
    private Boolean radarFriendlyEnabled;
    @DatabaseField(columnName = "coordinates_enabled")
    private Boolean coordinatesEnabled;
    @DatabaseField(columnName = "frame_style")
    private Integer frameStyle;
    @DatabaseField(columnName = "color_profile")
    private Integer colorProfile;
    @DatabaseField(columnName = "zoom_level")
    private Integer zoomLevel;
    @DatabaseField(columnName = "combat_zoom_enabled")
    private Boolean combatZoomEnabled;
    @DatabaseField(columnName = "radar_master_enabled")
    private Boolean radarMasterEnabled;
    @DatabaseField(columnName = "preset_1")
    private String preset1;
    @DatabaseField(columnName = "preset_2")
    private String preset2;
    @DatabaseField(columnName = "preset_3")
    private String preset3;
    @DatabaseField(columnName = "last_seen_at")
    private Long lastSeenAt;
    /**
     * Stored as JSON text by LocationPersister, with only the world UUID and x, y and z. Yaw and
     * pitch do not survive a save and load.
     */
    @DatabaseField(persisterClass = LocationPersister.class)
    private Location deathLocation;
    /**
     * Filled by ORMLite from marker rows that reference this player, not from a column of this
     * table.
     */
    @ForeignCollectionField
    private ForeignCollection<DatabaseMarkerModel> markers;

    public UUID getHolder() {
        return holder;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public MinimapScreenPosition getPosition() {
        return position;
    }

    public MinimapSize getSize() {
        return size;
    }

    public MinimapShape getShape() {
        return shape;
    }

    public Boolean getDangerRingEnabled() {
        return dangerRingEnabled;
    }

    public Boolean getFogStylingEnabled() {
        return fogStylingEnabled;
    }

    public Boolean getRadarAggressiveEnabled() {
        return radarAggressiveEnabled;
    }

    public Boolean getRadarNeutralEnabled() {
        return radarNeutralEnabled;
    }

    public Boolean getRadarFriendlyEnabled() {
        return radarFriendlyEnabled;
    }

    public void setRadarAggressiveEnabled(Boolean radarAggressiveEnabled) {
        this.radarAggressiveEnabled = radarAggressiveEnabled;
    }

    public void setRadarNeutralEnabled(Boolean radarNeutralEnabled) {
        this.radarNeutralEnabled = radarNeutralEnabled;
    }

    public void setRadarFriendlyEnabled(Boolean radarFriendlyEnabled) {
        this.radarFriendlyEnabled = radarFriendlyEnabled;
    }

    public Boolean getCoordinatesEnabled() {
        return coordinatesEnabled;
    }

    public void setCoordinatesEnabled(Boolean coordinatesEnabled) {
        this.coordinatesEnabled = coordinatesEnabled;
    }

    public Integer getFrameStyle() {
        return frameStyle;
    }

    public void setFrameStyle(Integer frameStyle) {
        this.frameStyle = frameStyle;
    }

    public Integer getColorProfile() {
        return colorProfile;
    }

    public Integer getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(Integer zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public void setColorProfile(Integer colorProfile) {
        this.colorProfile = colorProfile;
    }

    public Boolean getCombatZoomEnabled() {
        return combatZoomEnabled;
    }

    public void setCombatZoomEnabled(Boolean combatZoomEnabled) {
        this.combatZoomEnabled = combatZoomEnabled;
    }

    public Boolean getRadarMasterEnabled() {
        return radarMasterEnabled;
    }

    public void setRadarMasterEnabled(Boolean radarMasterEnabled) {
        this.radarMasterEnabled = radarMasterEnabled;
    }

    public String getPreset1() {
        return preset1;
    }

    public String getPreset2() {
        return preset2;
    }

    public String getPreset3() {
        return preset3;
    }

    public Long getLastSeenAt() {
        return lastSeenAt;
    }

    public Location getDeathLocation() {
        return deathLocation;
    }

    public ForeignCollection<DatabaseMarkerModel> getMarkers() {
        return markers;
    }

    public void setHolder(UUID holder) {
        this.holder = holder;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPosition(MinimapScreenPosition position) {
        this.position = position;
    }

    public void setSize(MinimapSize size) {
        this.size = size;
    }

    public void setShape(MinimapShape shape) {
        this.shape = shape;
    }

    public void setDangerRingEnabled(Boolean dangerRingEnabled) {
        this.dangerRingEnabled = dangerRingEnabled;
    }

    public void setFogStylingEnabled(Boolean fogStylingEnabled) {
        this.fogStylingEnabled = fogStylingEnabled;
    }

    public void setPreset1(String preset1) {
        this.preset1 = preset1;
    }

    public void setPreset2(String preset2) {
        this.preset2 = preset2;
    }

    public void setPreset3(String preset3) {
        this.preset3 = preset3;
    }

    public void setLastSeenAt(Long lastSeenAt) {
        this.lastSeenAt = lastSeenAt;
    }

    public void setDeathLocation(Location deathLocation) {
        this.deathLocation = deathLocation;
    }

    public void setMarkers(ForeignCollection<DatabaseMarkerModel> markers) {
        this.markers = markers;
    }

    /**
     * ORMLite uses this no-argument constructor to build instances when reading rows.
     */
    public DatabasePlayerModel() {
    }

    /**
     * Leaves the radar category and master toggles, coordinates, frame style, color profile, zoom
     * level and combat zoom null. Set them through the setters.
     */
    public DatabasePlayerModel(UUID holder, boolean enabled, MinimapScreenPosition position,
                               MinimapSize size, MinimapShape shape, Boolean dangerRingEnabled,
                               Boolean fogStylingEnabled, String preset1, String preset2,
                               String preset3, Long lastSeenAt, Location deathLocation,
                               ForeignCollection<DatabaseMarkerModel> markers) {
        this.holder = holder;
        this.enabled = enabled;
        this.position = position;
        this.size = size;
        this.shape = shape;
        this.dangerRingEnabled = dangerRingEnabled;
        this.fogStylingEnabled = fogStylingEnabled;
        this.preset1 = preset1;
        this.preset2 = preset2;
        this.preset3 = preset3;
        this.lastSeenAt = lastSeenAt;
        this.deathLocation = deathLocation;
        this.markers = markers;
    }
}
