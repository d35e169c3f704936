/*
 * Describes a layer that renders configured text in a named font. Alignment, outline, scale,
 * offset and conditions are read from its section.
 */
package sk.dalsalio.hud.model;

import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.condition.ConditionHolder;
import sk.dalsalio.hud.model.position.OffsetPosition;

public class TextLayer implements HudLayer {

    private final String key;
    private final HudAsset asset;
    private final String text;
    private final String font;
    private final HudAlignment alignment;
    private final boolean outlined;
    private final LayerScale scale;
    private final OffsetPosition offset;
    private final ConditionHolder conditions;

    public TextLayer(HudAsset asset, String key, ConfigurationSection section, DalsalioHUD plugin) {
        // Lowercased so that HudAsset.getLayer, which lowercases its argument, finds it.
        this.key = key.toLowerCase(Locale.ROOT);
        this.asset = asset;
        // Missing text becomes an empty string, and a missing font becomes "default".
        this.text = section.getString("text", "");
        this.font = section.getString("font", "default");
        this.alignment = HudLayer.parseAlignment(section);
        this.outlined = section.getBoolean("outlined", false);
        this.scale = LayerScale.from(section.getConfigurationSection("scale"));
        // Offsets come from the layer's own offset keys. X and Y are whole pixels, and Z is a
        // double.
        int offX = section.getInt("offset.x", 0);
        int offY = section.getInt("offset.y", 0);
        double offZ = section.getDouble("offset.z", 0);
        this.offset = new OffsetPosition(offX, offY, offZ);
        // The condition id joins the owning asset's key and this layer's key. It relies on the
        // asset key being set before the asset builds its layers.
        this.conditions = new ConditionHolder(plugin, "layer:" + asset.getKey() + ":" + this.key, asset, section.getStringList("conditions"));
    }

    @Override public String getKey() { return key; }
    @Override public HudAsset getAsset() { return asset; }
    @Override public OffsetPosition getOffset() { return offset; }
    @Override public HudAlignment getAlignment() { return alignment; }
    @Override public LayerScale getScale() { return scale; }
    @Override public boolean isOutlined() { return outlined; }
    @Override public ConditionHolder getConditions() { return conditions; }
    public String getText() { return text; }
    public String getFont() { return font; }
}
