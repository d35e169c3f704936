/*
 * Groups the API's plain descriptor types: enums for targets, navigation, zoom and radar, and
 * records for settings, markers, routes, parties, members, quests, targets and status. Records
 * that hold a list copy it in their constructor. Records that hold a Location clone it both on the
 * way in and on the way out, so callers cannot change a stored record's location. Only Marker runs
 * the shared requireId and validLocation checks.
 */
package sk.dalsalio.hud.api;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Location;

/** Public setting, marker and navigation descriptors with validation helpers. */
public final class HudTypes {
    private HudTypes() { }

    public enum TargetType { LOCATION, PLAYER, MOB, NPC, POI }
    public enum NavigationMode { HUD, COMPASS }
    public enum Zoom { NEAR, FAR, FARTHEST }
    public enum Radar { HOSTILE, NEUTRAL, FRIENDLY }
    public record Setting(String key, List<String> values, String permission) {
        /**
         * List.copyOf makes an unmodifiable copy and rejects a null list or null elements.
         */
        public Setting { values = List.copyOf(values); }
    }

    public record Marker(String id, Location location, String icon,
                         String label, boolean keepOnEdge) {
        public Marker {
            requireId(id);
            location = validLocation(location);
            icon = Objects.requireNonNull(icon);
            // A null label becomes the empty string; the 256 limit counts characters of the label.
            label = Objects.requireNonNullElse(label, "");
            if (label.length() > 256) throw new IllegalArgumentException("Marker label exceeds 256 characters");
        }
        /**
         * Each call returns a fresh clone.
         */
        @Override public Location location() { return location.clone(); }
    }

    public record Navigation(String title, String source, NavigationMode mode, Location destination) {
        public Navigation { destination = destination == null ? null : destination.clone(); }
        @Override public Location destination() { return destination == null ? null : destination.clone(); }
    }

    public record QuestRoute(String id, String title, TargetType type,
                             String target, NavigationMode mode, String source) { }

    public record Party(UUID id, UUID leader, List<UUID> members,
                        boolean open, int capacity) {
        public Party { members = List.copyOf(members); }
    }

    public record Member(UUID id, String name, boolean online, boolean npc,
                         Location location, HudValue health) {
        public Member { location = location == null ? null : location.clone(); }
        @Override public Location location() { return location == null ? null : location.clone(); }
    }

    public record Quest(String id, String title, String objective,
                        long acceptedAtMillis, boolean tracked) { }

    public record Target(UUID id, String name, String entityType,
                         Location location, HudValue health) {
        /**
         * There is no null check here, so a null location throws NullPointerException, while
         * Member and Navigation accept null.
         */
        public Target { location = location.clone(); }
        @Override public Location location() { return location.clone(); }
    }

    public record Status(String pluginVersion, boolean packLoading,
                         boolean minimapVisible, boolean conversationActive) { }

    public interface Registration extends AutoCloseable { @Override void close(); }

    public static void requireId(String id) {
        // Allows 1 to 64 letters, digits, underscores, dots or hyphens: "quest.camp-1" passes,
        // while "camp 1" fails on the space.
        if (id == null || !id.matches("[a-zA-Z0-9_.-]{1,64}")) throw new IllegalArgumentException("ID must match [a-zA-Z0-9_.-]{1,64}");
    }

    public static Location validLocation(Location location) {
        Objects.requireNonNull(location, "location");
        // Rejects a location without a world, or one whose coordinates are NaN or infinite, and
        // returns a clone of an accepted one.
        if (location.getWorld() == null || !Double.isFinite(location.getX()) || !Double.isFinite(location.getY())
                || !Double.isFinite(location.getZ())) throw new IllegalArgumentException("A loaded world and finite coordinates are required");
        return location.clone();
    }
}
