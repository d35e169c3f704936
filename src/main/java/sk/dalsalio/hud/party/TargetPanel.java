/*
 * Builds the combat target panel as one Adventure component: a frame texture, a portrait glyph,
 * the target's name, a health stage frame, a current/max health number and a theme foreground,
 * appended in that order and wrapped by the registry metrics' neutral call. Render returns an
 * empty component when the player lacks the target permission, has no combat target, or the pack
 * has no frame texture. Portrait glyphs come from a properties resource loaded once in the
 * constructor. Mappings from the model plugins are consulted first, through TargetPortraits.
 */
package sk.dalsalio.hud.party;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Horse;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Llama;
import org.bukkit.entity.Player;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.access.HudAccess;
import sk.dalsalio.hud.compat.HudAttributes;
import sk.dalsalio.hud.compat.LegacyText;
import sk.dalsalio.hud.compat.TextCompat;
import sk.dalsalio.hud.pack.PackRegistry;
import sk.dalsalio.hud.theme.ThemeForeground;
import sk.dalsalio.hud.util.SpaceUtil;

/** Combat target panel rendering. */
public final class TargetPanel {
  private final DalsalioHUD plugin;
  /**
   * Maps entity type names to hex glyph code points, optionally with a horse or llama color
   * suffix, and also holds the MYTHIC. and MODEL. keys read by TargetPortraits; it stays empty if
   * the resource is absent or fails to load.
   */
  private final Properties heads = new Properties();

  public TargetPanel(DalsalioHUD plugin) {
    this.plugin = plugin;
    // A failed read is only logged, so construction still succeeds and every lookup falls through
    // to the hard-coded default glyph.
    try (InputStream in = plugin.getResource("target-heads.properties")) {
      if (in != null) {
        heads.load(in);
      }
    } catch (IOException exception) {
      plugin.getLogger().warning("Could not load target portraits: " + exception.getMessage());
    }
  }

  public Component render(Player player, PackRegistry registry) {
    if (!HudAccess.has(player, "dalsalio.hud.target")) {
      return Component.empty();
    }
    LivingEntity combat = plugin.renderer().getCombatTarget(player);
    if (combat == null) {
      return Component.empty();
    }
    var frame = registry.getTexture(
        "layout",
        "target-panel",
        "combat-target",
        "frame",
        "assets/enorialshud/combat_target_frame.png");
    if (frame == null) {
      return Component.empty();
    }
    // The portrait value is parsed as hexadecimal and cast to one char, so mapped values must be
    // hex digits; a value that does not parse throws NumberFormatException out of render. The
    // widths 24 and 82 are passed along, but text enforces a width only for the name.
    var rendered =
        registry
            .metrics()
            .neutral(frame.component(registry))
            .append(
                text(
                    registry,
                    "head",
                    String.valueOf((char) Integer.parseInt(portraitGlyph(combat), 16)),
                    false,
                    24))
            .append(
                text(
                    registry,
                    "name",
                    plugin.listeners().getTargetName(player, combat),
                    false,
                    82));
    // Pick the health stage frame matching the target's remaining health fraction.
    var maxAttribute = combat.getAttribute(HudAttributes.MAX_HEALTH);
    // The max-health attribute is preferred, with getMaxHealth used when it is absent; the floor
    // of 1 keeps the division below and the shown maximum away from zero.
    double maxHp = Math.max(1d, maxAttribute == null ? combat.getMaxHealth() : maxAttribute.getValue());
    var health =
        registry.getTextureSteps(
            "layout",
            "target-panel",
            "combat-target",
            "health",
            "assets/enorialshud/combat_target_health.png");
    if (health != null) {
      double fraction = Math.max(0d, Math.min(1d, combat.getHealth() / maxHp));
      // Maps the fraction onto one-based steps and back to an index: with 10 steps, 0.45 gives
      // ceil(4.5) - 1 = 4, the fifth frame. Any fraction above zero picks at least index 0, while
      // exactly 0 gives -1 and no health frame is drawn.
      int stage = (int) Math.ceil(fraction * health.steps().size()) - 1;
      if (stage >= 0) {
        rendered = rendered.append(registry.metrics().neutral(health.steps().get(stage).component(registry)));
      }
    }
    // Both values are rounded, so a target at 0.4 health with 20 max shows 0/20.
    rendered =
        rendered
            .append(
                text(
                    registry,
                    "health-number",
                    Math.round(combat.getHealth()) + "/" + Math.round(maxHp),
                    true,
                    78))
            .append(
                ThemeForeground.render(
                    plugin,
                    player,
                    registry,
                    "target-panel",
                    "combat-target",
                    "frame",
                    "assets/enorialshud/combat_target_frame.png"));
    // The whole panel gets shadow 0, while names keep the shadow set for them in text.
    return TextCompat.shadow(registry.metrics().neutral(rendered), 0);
  }

  /**
   * Picks a portrait glyph: MythicMobs or ModelEngine mapping, then the entity type with its
   * horse or llama color, then the entity type, then {@code UNKNOWN}.
   */
  public String portraitGlyph(LivingEntity entity) {
    String custom = TargetPortraits.select(plugin, entity, heads);
    if (custom != null) {
      return custom;
    }
    // Keys use the entity type's enum name, such as HORSE, and color keys such as HORSE.BROWN; a
    // missing color key falls back to the type key, then to UNKNOWN, then to the literal default.
    var type = entity.getType().name();
    String subtype =
        entity instanceof Horse horse
            ? horse.getColor().name()
            : entity instanceof Llama llama ? llama.getColor().name() : null;
    var fallback = heads.getProperty(type, heads.getProperty("UNKNOWN", "f16c"));
    return subtype == null ? fallback : heads.getProperty(type + "." + subtype, fallback);
  }

  /**
   * Returns empty when the pack defines no font for the key or the value is null or blank, so an
   * absent name or an unconfigured slot simply drops out of the panel.
   */
  private Component text(
      PackRegistry registry, String key, String value, boolean centered, int width) {
    String font =
        registry.getTextFont("layout", "target-panel", "combat-target", key);
    if (font == null || value == null || value.isBlank()) {
      return Component.empty();
    }
    // Only the name is stripped of legacy section-sign formatting, so colored display names are
    // measured and drawn as plain text in the panel's own font and color.
    String visible = key.equals("name") ? plainName(value) : value;
    Component rendered =
        LegacyText.font(Component.text(visible), Key.key(font)).color(TextColor.color(0xFFFFFF));
    if (key.equals("name")) {
      // Only names are held to the width; a name that had to be shortened is drawn in a different
      // tint from the white used otherwise.
      if (registry.metrics().measure(rendered).advance() > width) {
        // Trim code points until the name plus ellipsis fits the width.
        while (!visible.isEmpty()
            && registry
                    .metrics()
                    .measure(LegacyText.font(Component.text(visible + ".."), Key.key(font)))
                    .advance()
                > width) {
          // Cutting by a whole code point keeps surrogate pairs intact; the loop may empty the
          // string, leaving only the two dots.
          visible = visible.substring(0, visible.offsetByCodePoints(visible.length(), -1));
        }
        rendered =
            LegacyText.font(Component.text(visible + ".."), Key.key(font))
                .color(TextColor.color(0xF4DEC0));
      }
      // Every drawn name gets this shadow, whether or not it was shortened.
      rendered = TextCompat.shadow(rendered, 0xDD080C10);
    }
    if (centered) {
      // Shift left by the measured center so the text is centered on its anchor.
      rendered = SpaceUtil.space(-Math.round(registry.metrics().measure(rendered).center())).append(rendered);
    }
    return registry.metrics().neutral(rendered);
  }

  /**
   * Parses legacy section-sign codes and re-serializes the result as plain text, so §cZombie
   * becomes Zombie.
   */
  static String plainName(String value) {
    return PlainTextComponentSerializer.plainText()
        .serialize(LegacyComponentSerializer.legacySection().deserialize(value));
  }

}
