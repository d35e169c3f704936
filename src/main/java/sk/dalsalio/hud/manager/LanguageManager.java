/*
 * Reads each .yml file in the plugin's language folder into a YamlConfiguration, keyed by its
 * lower-cased file name with the .yml extension kept (for example "en_us.yml"), and throws away
 * the previous set on every reload.
 */
package sk.dalsalio.hud.manager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;

import sk.dalsalio.hud.DalsalioHUD;

public class LanguageManager {

    private final Map<String, YamlConfiguration> languages = new HashMap<>();

    public void reload(DalsalioHUD plugin) {
        languages.clear();
        File folder = new File(plugin.getDataFolder(), "language");
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null) return;

        for (File file : files) {
            try {
                languages.put(file.getName().toLowerCase(), YamlConfiguration.loadConfiguration(file));
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Could not load language file: " + file.getName(), e);
            }
        }
    }

    /**
     * Returns the live map, so a caller holding it sees the next reload clear and refill it.
     */
    public Map<String, YamlConfiguration> getLanguages() {
        return languages;
    }
}
