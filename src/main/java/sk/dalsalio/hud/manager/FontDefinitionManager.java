package sk.dalsalio.hud.manager;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.model.PackFont;

/**
 * Checks the font definitions in assets/font: a name defined in two files (the later one wins in
 * FontManager) and a bitmap texture that is missing (the pack build skips it silently).
 */
public class FontDefinitionManager {

    public void reload(DalsalioHUD plugin) {
        File folder = new File(plugin.getDataFolder(), "assets/font");
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".yml"));
        // A missing folder means nothing is checked.
        if (files == null) return;

        Map<String, String> definedIn = new HashMap<>();
        for (File file : files) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            for (String key : config.getKeys(false)) {
                if (!config.isConfigurationSection(key)) continue;
                // Names are compared ignoring case. Which file counts as later depends on the
                // listing order, which is not sorted.
                String previous = definedIn.put(key.toLowerCase(Locale.ROOT), file.getName());
                if (previous != null)
                    plugin.getLogger().warning("Font '" + key + "' is defined in both " + previous + " and " + file.getName() + ".");
                // Missing textures only produce warnings; the definition is still kept.
                for (File texture : new PackFont(config.getConfigurationSection(key)).getReferencedTextures(plugin.getDataFolder())) {
                    if (!texture.isFile())
                        plugin.getLogger().warning("Font '" + key + "' in " + file.getName() + " uses a missing texture: " + texture.getPath());
                }
            }
        }
    }
}
