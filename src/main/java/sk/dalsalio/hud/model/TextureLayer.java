/*
 * Describes a layer drawn from a texture file, with a resolution, optional function data, and the
 * same alignment, outline, scale, offset and condition settings as a text layer.
 */
package sk.dalsalio.hud.model;

import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.condition.ConditionHolder;
import sk.dalsalio.hud.model.position.OffsetPosition;

public class TextureLayer implements HudLayer {

    private final String key;
    private final HudAsset asset;
    private final String texturePath;
    private final HudAlignment alignment;
    private final boolean outlined;
    private final LayerScale scale;
    private final OffsetPosition offset;
    private final FunctionData function;
    private final int resolution;
    private final ConditionHolder conditions;

    public TextureLayer(HudAsset asset, String key, ConfigurationSection section, DalsalioHUD plugin) {
        this.key = key.toLowerCase(Locale.ROOT);
        this.asset = asset;
        ConfigurationSection tex = section.getConfigurationSection("texture");
        // The constructor tolerates a missing texture section, giving an empty path and resolution
        // 1.
        this.texturePath = tex != null ? tex.getString("path", "") : "";
        // Resolution is clamped to 1..8, so 0 becomes 1 and 12 becomes 8.
        this.resolution = tex != null ? Math.max(1, Math.min(8, tex.getInt("resolution", 1))) : 1;
        this.alignment = HudLayer.parseAlignment(section);
        this.outlined = section.getBoolean("outlined", false);
        this.scale = LayerScale.from(section.getConfigurationSection("scale"));
        int offX = section.getInt("offset.x", 0);
        int offY = section.getInt("offset.y", 0);
        double offZ = section.getDouble("offset.z", 0);
        this.offset = new OffsetPosition(offX, offY, offZ);
        // Stays null when there is no function section, so callers of getFunction must handle
        // null.
        this.function = FunctionData.from(section.getConfigurationSection("function"));
        // The condition id has the same form as in TextLayer: "layer:", the asset key, a colon,
        // then the layer key.
        this.conditions = new ConditionHolder(plugin, "layer:" + asset.getKey() + ":" + this.key, asset, section.getStringList("conditions"));
    }

    @Override public String getKey() { return key; }
    @Override public HudAsset getAsset() { return asset; }
    @Override public OffsetPosition getOffset() { return offset; }
    @Override public HudAlignment getAlignment() { return alignment; }
    @Override public LayerScale getScale() { return scale; }
    @Override public boolean isOutlined() { return outlined; }
    @Override public ConditionHolder getConditions() { return conditions; }
    public String getTexturePath() { return texturePath; }
    public int getResolution() { return resolution; }
    public FunctionData getFunction() { return function; }
}
