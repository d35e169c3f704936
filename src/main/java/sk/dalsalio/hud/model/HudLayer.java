/*
 * Common view of an asset's layers, with a factory that picks the concrete layer type from the
 * config section.
 */
package sk.dalsalio.hud.model;

import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.condition.ConditionHolder;
import sk.dalsalio.hud.model.position.OffsetPosition;

public interface HudLayer {

    String getKey();
    HudAsset getAsset();
    OffsetPosition getOffset();
    HudAlignment getAlignment();
    LayerScale getScale();
    boolean isOutlined();
    ConditionHolder getConditions();

    static HudLayer from(HudAsset asset, String key, ConfigurationSection section, DalsalioHUD plugin) {
        // A texture section wins over text when both are present, and a layer with neither is
        // rejected.
        if (section.isConfigurationSection("texture")) return new TextureLayer(asset, key, section, plugin);
        if (section.isSet("text")) return new TextLayer(asset, key, section, plugin);
        throw new IllegalArgumentException("Invalid layer config: " + key);
    }

    static HudAlignment parseAlignment(ConfigurationSection section) {
        // Case-insensitive, with RIGHT as the default; unknown names throw
        // IllegalArgumentException.
        return HudAlignment.valueOf(section.getString("align", "RIGHT").toUpperCase(Locale.ROOT));
    }
}
