/*
 * Builds a named asset from config: its conditions and an ordered map of layers. Each layer is
 * created by HudLayer.from with this asset as owner.
 */
package sk.dalsalio.hud.model;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.condition.ConditionHolder;

public class HudAsset {

    private final String key;
    private final Map<String, HudLayer> layers = new LinkedHashMap<>();
    private final ConditionHolder conditions;

    public HudAsset(DalsalioHUD plugin, ConfigurationSection section) {
        // Assigned first because layer constructors read the asset key while this constructor is
        // still running.
        this.key = section.getName().toLowerCase(Locale.ROOT);

        if (!section.isConfigurationSection("layers"))
            throw new IllegalArgumentException("No layers defined: " + key);

        this.conditions = new ConditionHolder(plugin, "asset:" + key, this, section.getStringList("conditions"));

        ConfigurationSection layersSection = section.getConfigurationSection("layers");
        // Layers keep config order and entries that are not sections are skipped. When two names
        // are equal after lowercasing, the later layer replaces the earlier one but keeps its
        // position.
        for (String name : layersSection.getKeys(false)) {
            ConfigurationSection layerSection = layersSection.getConfigurationSection(name);
            if (layerSection != null) {
                HudLayer layer = HudLayer.from(this, name, layerSection, plugin);
                layers.put(layer.getKey(), layer);
            }
        }
    }

    public String getKey() { return key; }
    public Collection<HudLayer> getLayers() { return layers.values(); }
    /**
     * The lookup lowercases its argument to match the lowercased layer keys.
     */
    public HudLayer getLayer(String key) { return layers.get(key.toLowerCase(Locale.ROOT)); }
    public ConditionHolder getConditions() { return conditions; }
}
