package sk.dalsalio.hud.manager;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.model.HudAsset;

public class AssetManager {

    private final Map<String, HudAsset> assets = new HashMap<>();

    public void reload(DalsalioHUD plugin) {
        assets.clear();
        File folder = new File(plugin.getDataFolder(), "assets/hud");
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null) return;

        for (File file : files) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            for (String key : config.getKeys(false)) {
                if (!config.isConfigurationSection(key)) continue;
                try {
                    HudAsset asset = new HudAsset(plugin, config.getConfigurationSection(key));
                    assets.put(asset.getKey(), asset);
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().log(Level.WARNING, "Could not load asset '" + key + "': " + e.getMessage());
                }
            }
        }
    }

    public HudAsset get(String name) {
        return assets.get(name.toLowerCase(Locale.ROOT));
    }
}
