/*
 * Removes point-of-interest entries from a POI file when they still hold exactly the values of a
 * bundled legacy defaults file, so untouched old defaults disappear and edited ones stay. run
 * loads both YAML files and compares each point's leaf values through values. It clears the points
 * that match, writes a minimal replacement for the spawn point, and saves only when something
 * changed.
 */
package sk.dalsalio.gps.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

import sk.dalsalio.gps.DalsalioGpsPlugin;

public final class PlacesMigration {
    private PlacesMigration() {
    }

    /**
     * Flattens a section into its leaf values keyed by relative path and drops the section nodes,
     * so two points compare equal only when every nested value matches; a null section yields an
     * empty map.
     */
    private static Map<String, Object> values(ConfigurationSection section) {
        HashMap<String, Object> values = new HashMap<>();
        if (section != null) {
            section.getValues(true).forEach((key, value) -> {
                if (!(value instanceof ConfigurationSection)) {
                    values.put(key, value);
                }
            });
        }
        return values;
    }

    public static void run(DalsalioGpsPlugin plugin, File targetFile) {
        try (InputStream legacyDefault = plugin.getResource("legacy-places.yml")) {
            if (legacyDefault == null || !targetFile.exists()) {
                return;
            }
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(legacyDefault, StandardCharsets.UTF_8));
            YamlConfiguration target = YamlConfiguration.loadConfiguration(targetFile);
            boolean changed = false;
            for (String key : defaults.getConfigurationSection("poi.points").getKeys(false)) {
                String path = "poi.points." + key;
                if (!target.isConfigurationSection(path)) {
                    continue;
                }
                // Example: a target point whose display_name and x=10 are identical to the legacy
                // point is cleared, but if x was edited to 12 the maps differ and the point is
                // kept.
                if (values(target.getConfigurationSection(path)).equals(values(defaults.getConfigurationSection(path)))) {
                    target.set(path, null);
                    changed = true;
                    if (key.equals("spawn")) {
                        target.set(path + ".display_name", "&aSpawn");
                        target.set(path + ".spawn", true);
                    }
                }
            }
            if (changed) {
                target.save(targetFile);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Could not migrate Places", exception);
        }
    }
}
