/*
 * Parses one placed element of a layout or popup: the asset it shows, its alignment, and a screen
 * position with pixel offsets.
 */
package sk.dalsalio.hud.model;

import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.model.position.OffsetPosition;
import sk.dalsalio.hud.model.position.ScreenPosition;

public class HudElement {

    private final String key;
    private final HudAsset asset;
    private final HudAlignment alignment;
    private final ScreenPosition screenPosition;

    public HudElement(ConfigurationSection section) {
        this.key = section.getName().toLowerCase(Locale.ROOT);
        String assetKey = section.getString("asset", "");
        // Assets must already be loaded into the plugin instance. An unknown key, including the
        // empty default, makes construction fail.
        this.asset = DalsalioHUD.getInstance().assets().get(assetKey);
        if (asset == null) throw new IllegalArgumentException("Asset does not exist: " + assetKey);

        // Defaults to RIGHT; an unrecognized name makes valueOf throw IllegalArgumentException.
        this.alignment = HudAlignment.valueOf(section.getString("align", "RIGHT").toUpperCase(Locale.ROOT));
        // The position section must exist, even though x and y fall back to 50 when their keys are
        // missing.
        if (!section.isConfigurationSection("position"))
            throw new IllegalArgumentException("Element position is not defined.");

        float x = (float) section.getDouble("position.x", 50);
        float y = (float) section.getDouble("position.y", 50);
        // Offsets are read from the element section, not from position. X and Y are whole pixels,
        // while Z is a double.
        int offX = section.getInt("offset.x", 0);
        int offY = section.getInt("offset.y", 0);
        double offZ = section.getDouble("offset.z", 0);
        this.screenPosition = new ScreenPosition(x, y, new OffsetPosition(offX, offY, offZ));
    }

    public String getKey() { return key; }
    public HudAsset getAsset() { return asset; }
    public HudAlignment getAlignment() { return alignment; }
    public ScreenPosition getScreenPosition() { return screenPosition; }
}
