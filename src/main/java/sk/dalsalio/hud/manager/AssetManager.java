/*
 * Loads HUD assets from the YAML files under assets/hud into a map that is cleared and refilled on
 * each reload and looked up by lowercased name. DisplayManager also uses its readSections helper.
 */
package sk.dalsalio.hud.manager;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.model.HudAsset;

public class AssetManager {

    private final Map<String, HudAsset> assets = new HashMap<>();

    public void reload(DalsalioHUD plugin) {
        assets.clear();
        readSections(plugin, "assets/hud", "asset", section -> {
            HudAsset asset = new HudAsset(plugin, section);
            assets.put(asset.getKey(), asset);
        });
    }

    /** Hands each top-level section of the folder's .yml files to {@code load}; a section it refuses is logged. */
    static void readSections(DalsalioHUD plugin, String folder, String kind, Consumer<ConfigurationSection> load) {
        File[] files = new File(plugin.getDataFolder(), folder).listFiles((dir, name) -> name.endsWith(".yml"));
        // A missing folder, or a path that is not a directory, gives null and loads nothing.
        if (files == null) return;

        for (File file : files) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            for (String key : config.getKeys(false)) {
                // Plain top-level values are skipped. A key repeated in a later file is passed on
                // again.
                if (!config.isConfigurationSection(key)) continue;
                try {
                    load.accept(config.getConfigurationSection(key));
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().log(Level.WARNING, "Could not load " + kind + " '" + key + "': " + e.getMessage());
                }
            }
        }
    }

    public HudAsset get(String name) {
        // Names are lowercased with the root locale, so an asset stored under a key with capitals
        // is never found.
        return assets.get(name.toLowerCase(Locale.ROOT));
    }
}
