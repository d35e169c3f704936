/*
 * Maps a Bukkit Location to a string column in ORMLite as JSON holding the world UUID and x, y and
 * z. Reading builds a StoredLocation, which keeps the world UUID even while that world is not
 * loaded and looks the world up again on each getWorld call. worldIdentity and
 * preserveWorldIdentity let other code keep that UUID instead of losing it to a null world. Yaw
 * and pitch are never stored.
 */
package sk.dalsalio.minimap.storage;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

import sk.dalsalio.lib.gson.Gson;
import sk.dalsalio.lib.gson.GsonBuilder;
import sk.dalsalio.lib.gson.JsonObject;
import sk.dalsalio.lib.gson.JsonParser;

public class LocationPersister extends StringType {
    private static final LocationPersister INSTANCE = new LocationPersister();
    /**
     * serializeNulls writes a missing world as "world": null. The reader accepts either a null or
     * an absent key.
     */
    private static final Gson JSON = new GsonBuilder().serializeNulls().create();

    protected LocationPersister() {
        // Declares the persister for Location values, stored as a SQL string.
        super(SqlType.STRING, new Class[]{Location.class});
    }

    public static LocationPersister getSingleton() {
        return INSTANCE;
    }

    /** Returns the world UUID of a location, even when that world is not loaded. */
    public static UUID worldIdentity(Location location) {
        // A StoredLocation answers from its saved UUID, so this works even when getWorld() would
        // return null.
        if (location instanceof StoredLocation stored) {
            return stored.identity;
        }
        return location.getWorld() == null ? null : location.getWorld().getUID();
    }

    /**
     * Always returns a new StoredLocation that keeps the world UUID. Converting a plain Location
     * keeps only x, y and z, so yaw and pitch become zero.
     */
    public static Location preserveWorldIdentity(Location location) {
        return location instanceof StoredLocation
                ? location.clone()
                : atWorld(worldIdentity(location), location.getX(), location.getY(), location.getZ());
    }

    public static Location atWorld(UUID world, double x, double y, double z) {
        // The live world may be absent at startup; keep its UUID with the coordinates.
        return new StoredLocation(world, x, y, z);
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
        if (javaObject == null) {
            return null;
        }

        Location location = (Location) javaObject;
        // The field names world, x, y and z match the keys sqlArgToJava reads back.
        return JSON.toJson(new Coordinates(worldIdentity(location), location.getX(), location.getY(), location.getZ()));
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
        if (sqlArg == null) {
            return null;
        }

        // x, y and z must be present. A missing or null world gives a location with no world.
        JsonObject element = JsonParser.parseString((String) sqlArg).getAsJsonObject();
        UUID world = element.has("world") && !element.get("world").isJsonNull()
                ? UUID.fromString(element.get("world").getAsString()) : null;
        return atWorld(world, element.get("x").getAsDouble(), element.get("y").getAsDouble(), element.get("z").getAsDouble());
    }

    private record Coordinates(UUID world, double x, double y, double z) {}

    private static final class StoredLocation extends Location {
        private UUID identity;
        StoredLocation(UUID identity, double x, double y, double z) {
            // Passes the world to the parent only if it is already loaded; otherwise null.
            super(identity == null ? null : Bukkit.getWorld(identity), x, y, z);
            this.identity = identity;
        }
        @Override public World getWorld() {
            // Looks the world up on each call, so a world loaded after this object was built is
            // found. A null identity always gives null.
            return identity == null ? null : Bukkit.getWorld(identity);
        }
        @Override public void setWorld(World world) {
            super.setWorld(world);
            // Setting a null world leaves the saved UUID unchanged, so worldIdentity still reports
            // the old world.
            if (world != null) identity = world.getUID();
        }
    }
}
