/*
 * Keeps any number of named quest routes per player in quest-routes.yml, one entry per normalized
 * quest name under the player's UUID, each with display, type, value, mode and source fields.
 * putRoute writes an entry, and getRoutes rebuilds StoredRoute records from the file, skipping
 * entries that no longer parse. removeRoute and clearRoutes delete entries, and each change is
 * saved to disk at once through flush.
 */
package sk.dalsalio.gps.data;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

import sk.dalsalio.gps.DalsalioGpsPlugin;
import sk.dalsalio.gps.NavigationMode;
import sk.dalsalio.gps.nav.RouteDescriptor;

public final class QuestRouteService {
    private final DalsalioGpsPlugin plugin;
    private final File file;
    private YamlConfiguration cfg;

    public QuestRouteService(DalsalioGpsPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "quest-routes.yml");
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
     * Returns an immutable empty map when the player has no section; otherwise returns a new map
     * in file key order.
     */
    public Map<String, StoredRoute> getRoutes(UUID uuid) {
        String basePath = "players." + uuid;
        ConfigurationSection section = cfg.getConfigurationSection(basePath);
        if (section == null) {
            return Collections.emptyMap();
        }

        Map<String, StoredRoute> routes = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            String path = basePath + "." + key;
            // Types are stored lowercase and uppercased here to match the enum constant name; a
            // missing type becomes an empty string that fails valueOf.
            String typeRaw = cfg.getString(path + ".type", "").toUpperCase(Locale.ROOT);
            String value = cfg.getString(path + ".value", "");
            String display = cfg.getString(path + ".display", key);
            String modeRaw = cfg.getString(path + ".mode", "actionbar");
            // A missing display falls back to the entry key, a missing mode to actionbar and a
            // missing source to bq-dynamic.
            String source = cfg.getString(path + ".source", "bq-dynamic");
            try {
                // Any entry whose type, value or mode is rejected here is left out of the result
                // but stays in the file.
                RouteDescriptor descriptor = new RouteDescriptor(RouteDescriptor.Type.valueOf(typeRaw), value);
                NavigationMode mode = NavigationMode.fromConfig(modeRaw);
                routes.put(key, new StoredRoute(key, display, descriptor, mode, source));
            } catch (Exception ignored) {
            }
        }
        return routes;
    }

    public void putRoute(UUID uuid, String questName, String display, RouteDescriptor descriptor, NavigationMode mode, String source) {
        // Normalizing here and in removeRoute lets names that differ only in case or surrounding
        // spaces share one entry.
        String key = normalizeKey(questName);
        if (key.isEmpty()) {
            return;
        }
        String path = "players." + uuid + "." + key;
        cfg.set(path + ".display", display);
        cfg.set(path + ".type", descriptor.type().name().toLowerCase(Locale.ROOT));
        cfg.set(path + ".value", descriptor.value());
        cfg.set(path + ".mode", mode.name().toLowerCase(Locale.ROOT));
        cfg.set(path + ".source", source);
        flush();
    }

    public boolean removeRoute(UUID uuid, String questName) {
        String key = normalizeKey(questName);
        if (key.isEmpty()) {
            return false;
        }
        String path = "players." + uuid + "." + key;
        if (!cfg.contains(path)) {
            return false;
        }
        cfg.set(path, null);
        flush();
        return true;
    }

    public int clearRoutes(UUID uuid) {
        String basePath = "players." + uuid;
        ConfigurationSection section = cfg.getConfigurationSection(basePath);
        if (section == null) {
            return 0;
        }
        // Counts only the direct quest entries, read before the section is removed; with no
        // section, nothing is written and 0 is returned.
        int count = section.getKeys(false).size();
        cfg.set(basePath, null);
        flush();
        return count;
    }

    private String normalizeKey(String questName) {
        if (questName == null) {
            return "";
        }
        // Dots become underscores because the configuration API treats a dot as a path separator;
        // for example " Main.Quest " becomes main_quest.
        return questName.trim().toLowerCase(Locale.ROOT).replace('.', '_');
    }

    private void flush() {
        try {
            cfg.save(file);
        } catch (IOException exception) {
            plugin.getLogger().warning("Failed to save quest-routes.yml: " + exception.getMessage());
        }
    }

    public record StoredRoute(String key, String displayName, RouteDescriptor descriptor, NavigationMode mode, String source) {
    }
}
