/*
 * Persists at most one route per player in routes.yml under the player's UUID. save overwrites the
 * entry's type, value, mode and source, and clear deletes the entry; both write the file
 * immediately. get rebuilds a PersistedRoute from those fields, and getAll does the same for every
 * stored player.
 */
package sk.dalsalio.gps.data;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

import sk.dalsalio.gps.DalsalioGpsPlugin;
import sk.dalsalio.gps.NavigationMode;
import sk.dalsalio.gps.nav.RouteDescriptor;

public final class RoutePersistenceService {
    private final DalsalioGpsPlugin plugin;
    private final File file;
    private YamlConfiguration cfg;

    public RoutePersistenceService(DalsalioGpsPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "routes.yml");
        load();
    }

    private void load() {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException ignored) {
            }
        }
        cfg = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Only these four fields are set, so any other keys already under the player's path are kept.
     */
    public void save(UUID uuid, RouteDescriptor descriptor, NavigationMode mode, String source) {
        String path = "players." + uuid;
        cfg.set(path + ".type", descriptor.type().name().toLowerCase());
        cfg.set(path + ".value", descriptor.value());
        cfg.set(path + ".mode", mode.name().toLowerCase());
        cfg.set(path + ".source", source);
        flush();
    }

    public void clear(UUID uuid) {
        cfg.set("players." + uuid, null);
        flush();
    }

    public Optional<PersistedRoute> get(UUID uuid) {
        String path = "players." + uuid;
        // An entry without a type counts as no route; other missing fields fall back to an empty
        // value, actionbar mode and resume source.
        if (!cfg.contains(path + ".type")) {
            return Optional.empty();
        }

        String typeRaw = cfg.getString(path + ".type", "");
        String value = cfg.getString(path + ".value", "");
        String modeRaw = cfg.getString(path + ".mode", "actionbar");
        String source = cfg.getString(path + ".source", "resume");

        // A type that is not an enum constant name, or a descriptor or mode that cannot be built,
        // yields an empty result instead of an exception.
        try {
            RouteDescriptor descriptor = new RouteDescriptor(RouteDescriptor.Type.valueOf(typeRaw.toUpperCase()), value);
            NavigationMode mode = NavigationMode.fromConfig(modeRaw);
            return Optional.of(new PersistedRoute(descriptor, mode, source));
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    public Map<UUID, PersistedRoute> getAll() {
        Map<UUID, PersistedRoute> result = new HashMap<>();
        ConfigurationSection root = cfg.getConfigurationSection("players");
        if (root == null) {
            return result;
        }
        for (String key : root.getKeys(false)) {
            try {
                // Keys that are not valid UUIDs throw IllegalArgumentException and are skipped, as
                // are players whose entry get cannot parse; the returned HashMap has no order.
                UUID uuid = UUID.fromString(key);
                get(uuid).ifPresent(route -> result.put(uuid, route));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return result;
    }

    private void flush() {
        try {
            cfg.save(file);
        } catch (IOException exception) {
            plugin.getLogger().warning("Failed to save routes.yml: " + exception.getMessage());
        }
    }

    public record PersistedRoute(RouteDescriptor descriptor, NavigationMode mode, String source) {
    }
}
