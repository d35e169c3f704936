/*
 * Builds one line of HUD text showing the player's active GPS navigation: a frame glyph, a
 * direction arrow, the target name, and either distance and height or the target world. `render`
 * gives up with an empty component whenever GPS is absent, a conversation or dialogue is open,
 * access is denied, or there is no target or frame. Otherwise it appends each part through `text`,
 * which fits it within a width budget and centres it. The arrow uses `GpsArrowPose`, and the last
 * arrow sample per player is kept between renders so `encode` can compare consecutive ticks.
 */
package sk.dalsalio.hud.party;

import java.util.Map;
import java.util.WeakHashMap;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import sk.dalsalio.gps.nav.NavigationManager;
import sk.dalsalio.gps.nav.NavigationSession;
import sk.dalsalio.gps.nav.target.PlayerTarget;
import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.access.HudAccess;
import sk.dalsalio.hud.compat.ClientProfiles;
import sk.dalsalio.hud.compat.LegacyGpsPose;
import sk.dalsalio.hud.compat.LegacyText;
import sk.dalsalio.hud.compat.TextCompat;
import sk.dalsalio.hud.model.HudElement;
import sk.dalsalio.hud.model.HudLayout;
import sk.dalsalio.hud.model.TextureLayer;
import sk.dalsalio.hud.pack.PackRegistry;
import sk.dalsalio.hud.util.SpaceUtil;

/** Renders the active GPS navigation session through the HUD panel glyphs. */
public final class GpsPanel {
    private final DalsalioHUD plugin;
    /**
     * Weak keys let entries for `Player` objects that are no longer referenced be collected;
     * entries are also removed when the player has no session.
     */
    private final Map<Player, GpsArrowPose.Sample> arrowPoses = new WeakHashMap<>();

    public GpsPanel(DalsalioHUD plugin) {
        this.plugin = plugin;
    }

    public Component render(Player player, PackRegistry registry) {
        if (plugin.gps() == null || player.hasMetadata("dalsalio.conversation")
                || player.hasMetadata("dalsalio.dialogue-active")) {
            return Component.empty();
        }
        NavigationManager navigation = plugin.gps().navigation();
        NavigationSession session = navigation.session(player);
        // The access check runs before the null-session check, so a denied session returns without
        // clearing the stored arrow sample.
        if (session != null && !HudAccess.navigation(player, session.locator(),
                session.descriptor(), session.source())) {
            return Component.empty();
        }
        if (session == null) {
            arrowPoses.remove(player);
            return Component.empty();
        }
        // Sessions started from the party HUD are shown only while the GPS GUI confirms the
        // locator still targets the player's party.
        if (session.source().equals("hud-party")
                && !plugin.gps().gui().samePartyTarget(player, session.locator())) {
            return Component.empty();
        }
        // Player targets are resolved again on every render so they follow the moving player;
        // other targets use the session's last resolved location.
        Location target = session.locator() instanceof PlayerTarget
                ? session.locator().resolve(player)
                : session.lastResolvedTarget();
        if (target == null) return Component.empty();

        boolean compact = navigation.isCompactHudEnabled(player);
        String frameKey = compact ? "gps-compact" : "gps";
        Location playerLocation = player.getLocation();
        boolean sameWorld = playerLocation.getWorld().equals(target.getWorld());
        boolean showDistance = navigation.isDistanceDisplayEnabled(player);
        boolean showHeight = navigation.isVerticalDisplayEnabled(player);
        // The split frame gives distance and height separate slots, so it is only used when both
        // are shown and the target is in the same world.
        boolean split = sameWorld && showDistance && showHeight;
        PackRegistry.GlyphInfo panel = frame(registry, frameKey, split ? "frame-split" : "frame");
        // When the layout has no split frame, the plain frame is used and both values share the
        // details slot.
        if (panel == null && split) panel = frame(registry, frameKey, "frame");
        if (panel == null) return Component.empty();
        Component line = registry.metrics().neutral(panel.component(registry));

        // The arrow is drawn only if the layout defines an arrow font for this frame.
        String arrow = registry.getTextFont("layout", "gps-panel", frameKey, "arrow");
        if (arrow != null) {
            GpsArrowPose.Sample previous = arrowPoses.get(player);
            long tick = playerLocation.getWorld().getGameTime();
            // A target in another world gets the invalid pose, so `encode` displays it without
            // reusing the previous angles.
            GpsArrowPose.Angles current = sameWorld
                    ? GpsArrowPose.direction(target.getX() - playerLocation.getX(),
                    target.getY() - playerLocation.getY(), target.getZ() - playerLocation.getZ(),
                    playerLocation.getYaw(), playerLocation.getPitch(),
                    previous == null ? null : previous.angles())
                    : new GpsArrowPose.Angles(0, 128, false);
            long pose = GpsArrowPose.encode(previous, current, tick);
            // Legacy clients get the arrow from `LegacyGpsPose`; other clients get the pose glyph
            // in black, with the remaining pose bits carried in the shadow colour.
            Component marker = ClientProfiles.legacy(player)
                    ? LegacyGpsPose.arrow(arrow, pose)
                    : TextCompat.shadow(LegacyText.font(
                    Component.text(String.valueOf(GpsArrowPose.glyph(pose))), Key.key(arrow))
                    .color(TextColor.color(0x000000)), GpsArrowPose.shadow(pose));
            line = line.append(registry.metrics().neutral(marker));
            // Stored after encoding, so the next render compares against this tick's angles.
            arrowPoses.put(player, new GpsArrowPose.Sample(current, tick));
        }
        // Colour codes are stripped from the target's display name; when name display is off, the
        // fixed word "Navigation" is used.
        String targetName = plainName(navigation.isTargetNameDisplayEnabled(player)
                ? session.locator().displayName() : "Navigation");
        line = line.append(text(registry, frameKey, "name", targetName, 0xF2CC86,
                compact ? 76 : 112));

        // The height difference is rounded to whole blocks, so anything within half a block counts
        // as level and shows "STAY".
        long height = Math.round(target.getY() - playerLocation.getY());
        String heightText = height == 0 ? "STAY" : height > 0 ? "UP" : "DOWN";
        int heightColor = height == 0 ? 0xA6A6A6 : height > 0 ? 0x55DD77 : 0xFF5555;
        if (!sameWorld) {
            line = line.append(text(registry, frameKey, "details",
                    "World: " + target.getWorld().getName(), 0xE1EFF2, compact ? 76 : 112));
        } else {
            if (showDistance) {
                String distanceKey = split ? "distance" : "details";
                line = line.append(text(registry, frameKey, distanceKey,
                        Math.round(playerLocation.distance(target)) + "m", 0xE1EFF2,
                        split ? compact ? 32 : 50 : compact ? 76 : 112));
            }
            if (showHeight) {
                String heightKey = split ? "height" : "details";
                Component detail = text(registry, frameKey, heightKey, heightText, 0xE1EFF2,
                        split ? compact ? 32 : 50 : compact ? 76 : 112);
                // Recolours only the height word. If truncation changed the text so the literal no
                // longer matches, it keeps the detail colour.
                detail = detail.replaceText(replace -> replace.matchLiteral(heightText)
                        .replacement(builder -> builder.color(TextColor.color(heightColor))));
                line = line.append(detail);
            }
        }
        return TextCompat.shadow(registry.metrics().neutral(line), 0);
    }

    private PackRegistry.GlyphInfo frame(PackRegistry registry, String frameKey, String variant) {
        HudLayout layout = plugin.layouts().get("gps-panel");
        if (layout == null) return null;
        for (HudElement element : layout.getElements()) {
            // Uses the first element with this key whose variant layer is a `TextureLayer`; null
            // means the layout, element or variant is missing.
            if (!element.getKey().equals(frameKey)
                    || !(element.getAsset().getLayer(variant) instanceof TextureLayer layer)) {
                continue;
            }
            return registry.getTexture("layout", "gps-panel", frameKey, variant, layer.getTexturePath());
        }
        return null;
    }

    /** Strips legacy and hex colour codes from a target name, returning plain text. */
    static String plainName(String name) {
        if (name == null) return "";
        LegacyComponentSerializer legacy = LegacyComponentSerializer.builder()
                .character('&').hexColors().build();
        return PlainTextComponentSerializer.plainText().serialize(
                legacy.deserialize(name.replace('\u00A7', '&')));
    }

    private Component text(PackRegistry registry, String frameKey, String key, String raw,
                           int color, int maxAdvance) {
        // Returns empty when the layout has no font for this slot, so that part is simply left out
        // of the line.
        String fontKey = registry.getTextFont("layout", "gps-panel", frameKey, key);
        if (fontKey == null) return Component.empty();
        String value = raw;
        Component text = LegacyText.font(Component.text(value), Key.key(fontKey)).color(TextColor.color(color));
        if (!key.equals("arrow") && registry.metrics().measure(text).advance() > maxAdvance) {
            // Drops one code point at a time until the text plus ".." fits. E.g. with budget 50,
            // "Stronghold" shrinks until "Stron.." measures at most 50. It can end as ".." alone.
            // `offsetByCodePoints` keeps surrogate pairs whole.
            while (!value.isEmpty()
                    && registry.metrics().measure(LegacyText.font(Component.text(value + ".."), Key.key(fontKey))).advance() > maxAdvance) {
                value = value.substring(0, value.offsetByCodePoints(value.length(), -1));
            }
            text = LegacyText.font(Component.text(value + ".."), Key.key(fontKey)).color(TextColor.color(color));
        }
        if (!key.equals("arrow")) {
            // A negative space equal to the rounded centre of the measured text is put in front,
            // so the text is centred on the slot position.
            text = SpaceUtil.space(-Math.round(registry.metrics().measure(text).center())).append(text);
        }
        return registry.metrics().neutral(text);
    }
}
