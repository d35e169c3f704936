/*
 * Builds the player's own status panel as one text component from PackRegistry entries under the
 * player-panel layout. If the listener reports a resource, the full player lane is used; otherwise
 * the narrower player-compact lane is used. That choice also decides whether a mana bar is drawn
 * and which frame assets serve as fallbacks. Pieces are appended in a fixed order: head glyph,
 * frame, health, optional mana, food, themed foreground, shield, armor number, then four pairs of
 * effect icon and timer.
 */
package sk.dalsalio.hud.party;

import java.util.Locale;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.entity.Player;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.compat.LegacyText;
import sk.dalsalio.hud.compat.TextCompat;
import sk.dalsalio.hud.pack.PackRegistry;
import sk.dalsalio.hud.theme.ThemeForeground;
import sk.dalsalio.hud.util.HudStatus;
import sk.dalsalio.hud.util.SpaceUtil;

public final class PlayerPanel {
    private final DalsalioHUD plugin;

    public PlayerPanel(DalsalioHUD plugin) {
        this.plugin = plugin;
    }

    public Component render(Player player, PackRegistry registry) {
        boolean resource = plugin.listeners().getResourceState(player).available();
        String lane = resource ? "player" : "player-compact";
        // Health is tinted with the status tone from HudStatus; the other bars stay white.
        Component packet = text(registry, lane, "head", "\uE100", false)
                .append(texture(registry, lane, "frame", "player_frame" + (resource ? "" : "_compact"), 1, 0xFFFFFF))
                .append(bar(player, registry, lane, "health", "health", HudStatus.snapshot(player).tone().rgb()));
        if (resource) packet = packet.append(bar(player, registry, lane, "mana", "resource", 0xFFFFFF));
        // Armor is rounded and zero-padded to two digits, so 7.4 becomes 07.
        packet = packet.append(bar(player, registry, lane, "food", "food", 0xFFFFFF))
                .append(ThemeForeground.render(plugin, player, registry, "player-panel", lane, "frame",
                "assets/enorialshud/player_frame" + (resource ? "" : "_compact") + ".png"))
                .append(texture(registry, lane, "shield", "player_shield", 1, 0xFFFFFF))
                .append(text(registry, lane, "armor", String.format(Locale.ROOT, "%02d",
                        Math.round(plugin.listeners().getCurrent(player, "armor"))), true));
        // Appends effect0, timer0, effect1, timer1 and so on up to index 3. Each font is looked up
        // per slot, so a lane can place every icon and timer on its own.
        for (int index = 0; index < 4; index++) for (boolean timer : new boolean[]{false, true})
            packet = packet.append(plugin.renderer().renderEffects(player,
                    registry.getTextFont("layout", "player-panel", lane, (timer ? "timer" : "effect") + index), timer, index, registry));
        return TextCompat.shadow(registry.metrics().neutral(packet), 0);
    }

    private Component bar(Player player, PackRegistry registry, String lane,
            String id, String provider, int color) {
        double current = plugin.listeners().getCurrent(player, provider);
        double maximum = plugin.listeners().getMax(player, provider);
        // The fill ratio is 0 when the maximum is not positive.
        Component component = texture(registry, lane, id, "player_" + id,
                maximum <= 0 ? 0 : current / maximum, color);
        // Food gets no number. The other bars add a centered current/max label from rounded
        // values, so 17.6 of 20 shows 18/20.
        return id.equals("food") ? component : component.append(text(registry, lane, id + "-number",
                Math.round(current) + "/" + Math.round(maximum), true));
    }

    private Component texture(PackRegistry registry, String lane, String id, String fallback,
            double progress, int color) {
        String path = "assets/enorialshud/" + fallback + ".png";
        var steps = registry.getTextureSteps("layout", "player-panel", lane, id, path);
        PackRegistry.GlyphInfo glyph;
        if (steps != null) {
            // The clamped progress times the step count is rounded up and reduced by one. An empty
            // bar therefore yields index -1 and draws nothing.
            int used = (int) Math.ceil(Math.max(0, Math.min(1, progress)) * steps.steps().size()) - 1;
            if (used < 0) return Component.empty();
            glyph = steps.steps().get(used);
        } else glyph = registry.getTexture("layout", "player-panel", lane, id, path);
        // The tint is set on the glyph before the neutral wrapping.
        return glyph == null ? Component.empty() : registry.metrics().neutral(glyph.component(registry)
                .color(TextColor.color(color)));
    }

    private Component text(PackRegistry registry, String lane, String id, String value, boolean centered) {
        String font = registry.getTextFont("layout", "player-panel", lane, id);
        if (font == null) return Component.empty();
        Component text = LegacyText.font(Component.text(value), Key.key(font)).color(TextColor.color(0xFFFFFF));
        if (centered) {
            // Values containing a slash are centered through firstCenter with 47; other values use
            // their full measured center.
            float center = value.contains("/") ? registry.metrics().firstCenter(text, 47)
                    : registry.metrics().measure(text).center();
            // When the armor label's center has a fraction above 0.25, the label is shifted by the
            // truncated center and wrapped in two extra glyphs. For example, a center of 10.4
            // shifts by -10 and wraps, while 10.2 only shifts by round(10.2) = -10.
            if (id.equals("armor") && center - (int) center > 0.25f)
                text = SpaceUtil.space(-(int) center).append(LegacyText.font(Component.text('\uE931'), Key.key(font)))
                .append(text).append(LegacyText.font(Component.text('\uE921'), Key.key(font)));
            else text = SpaceUtil.space(-Math.round(center)).append(text);
        }
        return registry.metrics().neutral(text);
    }
}
