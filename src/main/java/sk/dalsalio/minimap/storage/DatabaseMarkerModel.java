/*
 * ORMLite entity for one row of the marker table, with each annotated field mapped to a column,
 * the location stored through LocationPersister and the owner kept as a foreign key. ORMLite uses
 * the no-argument constructor to build instances when reading rows. The other constructor fills
 * every column except publicMarker, which is set only through its setter and stays null until
 * then.
 */
package sk.dalsalio.minimap.storage;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.bukkit.Location;

@DatabaseTable(tableName = "marker")
public class DatabaseMarkerModel {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField(persisterClass = LocationPersister.class)
    private Location location;
    @DatabaseField
    private String icon;
    @DatabaseField(columnName = "max_visible_distance")
    private Integer maxVisibleDistance;
    /**
     * A marker saved with a null category gets GENERAL from the column default.
     */
    @DatabaseField(defaultValue = "GENERAL")
    private String category;
    /**
     * These are boxed, so a marker may have no creation or expiry time.
     */
    @DatabaseField(columnName = "created_at")
    private Long createdAt;
    @DatabaseField(columnName = "expires_at")
    private Long expiresAt;
    @DatabaseField(columnName = "public_marker")
    private Boolean publicMarker;
    /**
     * With foreign = true only the player's id is stored in player_id, and a read fills in just
     * that id unless the player is refreshed.
     */
    @DatabaseField(foreign = true, columnName = "player_id")
    private DatabasePlayerModel player;

    public DatabaseMarkerModel() {
    }

    public DatabaseMarkerModel(int id, String name, Location location, String icon, Integer maxVisibleDistance,
                               String category, Long createdAt, Long expiresAt, DatabasePlayerModel player) {
        this.id = id;
        this.name = name;
        this.location = location;
        this.icon = icon;
        this.maxVisibleDistance = maxVisibleDistance;
        this.category = category;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.player = player;
    }

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location;
    }

    public String getIcon() {
        return icon;
    }

    public Integer getMaxVisibleDistance() {
        return maxVisibleDistance;
    }

    public String getCategory() {
        return category;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public Long getExpiresAt() {
        return expiresAt;
    }

    public DatabasePlayerModel getPlayer() {
        return player;
    }

    public Boolean getPublicMarker() {
        return publicMarker;
    }

    public void setPublicMarker(Boolean publicMarker) {
        this.publicMarker = publicMarker;
    }
}
