/*
 * Loads font definitions from each .yml file in the plugin's assets/font folder into a map keyed
 * by lower-cased section name, then answers case-insensitive lookups against that map. Each reload
 * empties the map first, so has and get only see fonts from the latest reload.
 */
package sk.dalsalio.hud.manager;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.model.PackFont;

public class FontManager {

    private final Map<String, PackFont> fonts = new HashMap<>();

    public void reload(DalsalioHUD plugin) {
        fonts.clear();
        File folder = new File(plugin.getDataFolder(), "assets/font");
        // listFiles returns null when the folder is missing or is not a directory, and the early
        // return then leaves the map empty.
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null) return;

        for (File file : files) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            for (String key : config.getKeys(false)) {
                // Top-level values that are not sections are skipped without a warning.
                if (!config.isConfigurationSection(key)) continue;
                try {
                    PackFont font = new PackFont(config.getConfigurationSection(key));
                    // Because keys are lower-cased with Locale.ROOT, "Main" and "main" collide and
                    // whichever is read last replaces the other.
                    fonts.put(key.toLowerCase(Locale.ROOT), font);
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().log(Level.WARNING, "Could not load font '" + key + "': " + e.getMessage());
                }
            }
        }
    }

    public boolean has(String name) {
        return fonts.containsKey(name.toLowerCase(Locale.ROOT));
    }

    public PackFont get(String name) {
        return fonts.get(name.toLowerCase(Locale.ROOT));
    }

    public Collection<PackFont> getFonts() {
        return fonts.values();
    }
}
