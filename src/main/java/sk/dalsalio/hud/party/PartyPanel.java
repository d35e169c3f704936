/*
 * Builds the party HUD as one text component. For the viewer's party it draws up to eight rows in
 * the shared member order. Each row has a portrait glyph, a frame, a health bar and an optional
 * mana bar, a themed foreground and centered labels. Glyphs and fonts come from the PackRegistry
 * under the party-panel layout, keyed by a lane per row and an element id, with a bundled PNG path
 * as fallback. A missing font or texture yields an empty piece, so the rest of the row still
 * renders.
 */
package sk.dalsalio.hud.party;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.access.HudAccess;
import sk.dalsalio.hud.api.HudTypes;
import sk.dalsalio.hud.api.HudValue;
import sk.dalsalio.hud.compat.LegacyText;
import sk.dalsalio.hud.compat.TextCompat;
import sk.dalsalio.hud.manager.ListenerManager;
import sk.dalsalio.hud.pack.PackRegistry;
import sk.dalsalio.hud.theme.ThemeForeground;
import sk.dalsalio.hud.util.SpaceUtil;
import sk.dalsalio.partyhud.party.Party;

public final class PartyPanel {
    private final DalsalioHUD plugin;

    public PartyPanel(DalsalioHUD plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns an empty component when the panel should not show. That covers an active
     * conversation, a missing permission, a party preference that is off, an absent or disabled
     * party module, and a viewer with no party.
     */
    public Component render(Player viewer, PackRegistry registry) {
        if (viewer.hasMetadata("dalsalio.conversation")) return Component.empty();
        if (!HudAccess.has(viewer, "dalsalio.party.hud")
                || !plugin.storage().preference(viewer.getUniqueId(), "party", true))
            return Component.empty();
        if (plugin.party() == null || !plugin.party().getConfig().getBoolean("hud.enabled", true))
            return Component.empty();
        Party party = plugin.getPartyService().getPartyOf(viewer.getUniqueId()).orElse(null);
        if (party == null) return Component.empty();
        List<UUID> members = PartyMapTracker.members(party);
        // At most eight rows are shown.
        Component packet = Component.empty();
        int slot = 0;
        for (UUID memberId : members) {
            Player member = plugin.api().resolveMember(memberId);
            if (slot >= 8) break;
            // The lane has the form party-row-<size>-<slot>, for example party-row-3-0 for the
            // first row. The size comes from storage for the viewer, and lane.split("-")[2] reads
            // it back as "3" to build fallback paths.
            String lane = "party-row-" + plugin.storage().partySize(viewer.getUniqueId()) + "-" + slot++;
            // Offline members get a reduced row: portrait, compact frame and a grey name suffixed
            // with (offline). The name falls back to Player when the server has no name for the
            // id.
            if (member == null) {
                packet = packet.append(portrait(registry, lane, memberId))
                        .append(texture(registry, lane, "frame-compact", null, 1))
                        .append(foreground(viewer, registry, lane, "frame-compact"))
                        .append(text(registry, lane, "name", Objects.toString(Bukkit.getOfflinePlayer(memberId).getName(), "Player") + " (offline)", 0x99A8B8));
                continue;
            }
            HudTypes.Member descriptor = plugin.api().member(memberId);
            // NPC members read mana through the API. When no value comes back, the state is marked
            // unavailable with current 0 and maximum 1.
            HudValue npcMana = descriptor.npc() ? plugin.api().read(member, "mana") : null;
            ListenerManager.ResourceState state = descriptor.npc()
                    ? new ListenerManager.ResourceState(npcMana != null, "mana", npcMana == null ? 0 : npcMana.current(),
                        npcMana == null ? 1 : npcMana.maximum())
                    : plugin.listeners().getResourceState(member);
            // The frame is chosen once and reused for the frame texture, the foreground and the
            // fallback path names.
            String frame = state.available() ? "frame" : "frame-compact";
            double health = plugin.listeners().getCurrent(member, "health");
            double healthMax = plugin.listeners().getMax(member, "health");
            // The health fill is forced to 0 when the maximum is 0 or negative, so no division
            // happens.
            Component row = packet.append(portrait(registry, lane, memberId))
                    .append(texture(registry, lane, frame, null, 1))
                    .append(texture(registry, lane, "health", null, healthMax <= 0 ? 0 : health / healthMax));
            if (state.available())
                row = row.append(texture(registry, lane, "mana", null, state.current() / state.max()));
            // The leader's name is drawn in 0xF2D58C and the other names in 0xE7EDF2.
            packet = row.append(foreground(viewer, registry, lane, frame))
                    .append(text(registry, lane, "name", member.getName(), memberId.equals(party.getLeader()) ? 0xF2D58C : 0xE7EDF2))
                    .append(text(registry, lane, "health-number", number(health) + "/" + number(healthMax), 0xFFFFFF));
            if (state.available()) packet = packet.append(text(registry, lane, "mana-number",
                    number(state.current()) + "/" + number(state.max()), 0xFFFFFF));
        }
        return TextCompat.shadow(registry.metrics().neutral(packet), 0);
    }

    private Component foreground(Player viewer, PackRegistry registry, String lane, String frame) {
        // Fallback example: lane party-row-3-0 with frame frame-compact gives
        // assets/enorialshud/party_3_frame_compact.png.
        return ThemeForeground.render(plugin, viewer, registry, "party-panel", lane, frame,
                "assets/enorialshud/party_" + lane.split("-")[2] + "_"
                + frame.replace('-', '_') + ".png");
    }

    private Component portrait(PackRegistry registry, String lane, UUID owner) {
        // The portrait is a single glyph whose insertion carries the member UUID after the
        // dalsalio:avatar: prefix.
        return text(registry, lane, "head", "\uE100", 0xFFFFFF).insertion("dalsalio:avatar:" + owner);
    }

    private Component texture(PackRegistry registry, String lane, String id, String suffix, double progress) {
        String fallback = "assets/enorialshud/party_" + lane.split("-")[2] + "_"
                + id.replace('-', '_') + ".png";
        var steps = registry.getTextureSteps("layout", "party-panel", lane, id, fallback);
        PackRegistry.GlyphInfo glyph;
        // Without steps, the single texture is drawn whatever the progress.
        if (steps != null) {
            // Progress is clamped to 0..1 and mapped to a step. With 10 steps, 0.42 gives
            // ceil(4.2) - 1 = 4, the fifth glyph, and 1 gives index 9. A progress of 0 gives -1,
            // so the bar draws nothing.
            int used = (int) Math.ceil(Math.max(0, Math.min(1, progress)) * steps.steps().size()) - 1;
            if (used < 0) return Component.empty();
            glyph = steps.steps().get(used);
        } else glyph = registry.getTexture("layout", "party-panel", lane, id, fallback);
        if (glyph == null) return Component.empty();
        return registry.metrics().neutral(glyph.component(registry));
    }

    private Component text(PackRegistry registry, String lane, String id, String value, int color) {
        String font = registry.getTextFont("layout", "party-panel", lane, id);
        if (font == null) return Component.empty();
        Component text = LegacyText.font(Component.text(value), Key.key(font)).color(TextColor.color(color));
        // Only the name label gets the 0xDD080B10 shadow.
        if (id.equals("name")) text = TextCompat.shadow(text, 0xDD080B10);
        // Labels ending in number are shifted left by their rounded measured center, which centers
        // them on their anchor.
        if (id.endsWith("number")) {
            float center = registry.metrics().measure(text).center();
            text = SpaceUtil.space(-Math.round(center)).append(text);
        }
        return registry.metrics().neutral(text);
    }

    private static String number(double value) {
        // Negative values show as 0 and halves round up, so 12.5 prints 13 and -3 prints 0.
        return Long.toString(Math.round(Math.max(0, value)));
    }
}
