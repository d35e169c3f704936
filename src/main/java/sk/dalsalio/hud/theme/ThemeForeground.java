/*
 * Adds a foreground glyph on top of a layout texture for any theme other than ORIGINAL. It looks
 * the glyph up under the layer name with "-foreground" appended and the image path with
 * "_foreground" inserted before ".png".
 */
package sk.dalsalio.hud.theme;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.pack.PackRegistry;

/** Resolves the single foreground glyph emitted by the layout theme foreground layers. */
public final class ThemeForeground {
    private ThemeForeground() { }

    public static Component render(DalsalioHUD plugin, Player player, PackRegistry registry, String holder, String element,
                                   String layer, String path) {
        if (plugin.storage().theme(player.getUniqueId()) == HudTheme.ORIGINAL) {
            return Component.empty();
        }
        PackRegistry.GlyphInfo glyph = registry.getTexture(
                "layout", holder, element, layer + "-foreground",
                path.replace(".png", "_foreground.png"));
        // A missing foreground texture gives an empty component instead of an error.
        return glyph == null ? Component.empty() : registry.metrics().neutral(glyph.component(registry));
    }
}
