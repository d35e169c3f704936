/*
 * Immutable pair of a target kind and a string value, with one factory per kind. Player, mob, NPC
 * and POI values are stored exactly as given.
 */
package sk.dalsalio.gps.nav;

import org.bukkit.Location;

public record RouteDescriptor(RouteDescriptor.Type type, String value) {

    public enum Type {
        PLAYER,
        MOB,
        NPC,
        POI,
        LOCATION
    }

    public static RouteDescriptor player(String value) {
        return new RouteDescriptor(Type.PLAYER, value);
    }

    public static RouteDescriptor mob(String value) {
        return new RouteDescriptor(Type.MOB, value);
    }

    public static RouteDescriptor npc(String value) {
        return new RouteDescriptor(Type.NPC, value);
    }

    public static RouteDescriptor poi(String value) {
        return new RouteDescriptor(Type.POI, value);
    }
    public static RouteDescriptor location(Location location) {
        // Requires a location with a world. For example, world "world" at x 10.5, y 64, z -3
        // becomes "world;10.5;64.0;-3.0".
        String value = location.getWorld().getName() + ";" + location.getX() + ";" + location.getY() + ";" + location.getZ();
        return new RouteDescriptor(Type.LOCATION, value);
    }

}
