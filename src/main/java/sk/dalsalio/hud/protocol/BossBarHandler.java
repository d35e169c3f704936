/*
 * Owns one player's stack of Adventure boss bars and uses their titles as HUD rows. The
 * constructor builds the configured number of blank bars and inserts one HUD bar at the configured
 * position; init shows them all and disable hides them. Each setter stores its text and repaints
 * the HUD bar. The left part of that bar holds the conversation text, the quest log text, the
 * hotbar overlay and, when it has no row of its own, the minimap; the themed HUD text follows,
 * shifted back by half its measured width. Themed results are cached per theme so that unchanged
 * text is not restyled.
 */
package sk.dalsalio.hud.protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.ToIntFunction;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.compat.Numbers;
import sk.dalsalio.hud.theme.HotbarOverlay;
import sk.dalsalio.hud.theme.HudTheme;
import sk.dalsalio.hud.theme.ThemeStyle;
import sk.dalsalio.hud.util.SpaceUtil;

public final class BossBarHandler {
  private final Player player;
  private final List<BossBar> bars = new ArrayList<>();
  private final BossBar hud;
  private final BossBar minimapRow;
  /**
   * Gives a component's advance in pixels, rounded up; the public constructor asks the pack
   * registry's metrics, while the package-private one takes any function.
   */
  private final ToIntFunction<Component> width;
  private Component hudText = Component.empty();
  private Component minimapText = Component.empty();
  private Component conversationText = Component.empty();
  private Component questLogText = Component.empty();
  private HudTheme paintedTheme;
  /**
   * The last fields hold the raw text last painted, compared by reference, and the themed fields
   * hold the matching styled result.
   */
  private Component lastHud;
  private Component lastConversation;
  private Component lastQuest;
  private Component themedHud;
  private Component themedConversation;
  private Component themedQuest;

  public BossBarHandler(Player player) {
    this(
        player,
        DalsalioHUD.getInstance().cfg(),
        sample -> (int)
            Math.ceil(
                DalsalioHUD.getInstance().packs().registry().metrics().measure(sample).advance()));
  }

  BossBarHandler(Player player, ConfigurationSection config, ToIntFunction<Component> width) {
    this.player = player;
    this.width = width;
    // A negative max becomes zero, leaving only the HUD bar. The one-based position is clamped
    // into 0..total, so with the default 7 bars and position 4 the HUD is inserted at index 3 of a
    // list of eight.
    int total = Math.max(0, config.getInt("boss-bar.max", 7));
    int hudIndex = Numbers.clamp(config.getInt("boss-bar.hud-position", 4) - 1, 0, total);
    // The color name must match a BossBar.Color constant after upper-casing, or valueOf throws
    // IllegalArgumentException.
    var color =
        BossBar.Color.valueOf(
            config.getString("boss-bar.color", "yellow").toUpperCase(Locale.ROOT));
    hud = BossBar.bossBar(Component.empty(), 0f, color, BossBar.Overlay.PROGRESS);
    for (int i = 0; i < total; i++) {
      bars.add(BossBar.bossBar(Component.empty(), 0f, color, BossBar.Overlay.PROGRESS));
    }
    bars.add(hudIndex, hud);
    // When the HUD is not at index 0, the first blank bar carries the minimap; when it is, there
    // is no separate row and the minimap text goes on the HUD bar instead.
    minimapRow = hudIndex > 0 ? bars.get(0) : null;
  }

  public void init() {
    // Bars are shown in list order, so the HUD bar's place among them follows hudIndex.
    bars.forEach(player::showBossBar);
  }

  public void disable() {
    bars.forEach(player::hideBossBar);
  }

  public void setHud(Component text) {
    hudText = text;
    refreshHud();
  }

  public void setConversationOverlay(Component text) {
    conversationText = text;
    refreshHud();
  }

  public void setQuestLogOverlay(Component text) {
    questLogText = text;
    refreshHud();
  }

  private void refreshHud() {
    refreshHud(-1);
  }

  /** Redraws the HUD, passing the given hotbar slot to the hotbar overlay. */
  public void refreshHotbar(int slot) {
    refreshHud(slot);
  }

  private void refreshHud(int hotbarSlot) {
    // Repaint only the components that changed since the last paint or theme switch.
    var hudPlugin = DalsalioHUD.getInstance();
    // Without a plugin instance, the original theme is used and the hotbar overlay and avatar
    // painting are skipped.
    HudTheme theme =
        hudPlugin == null ? HudTheme.ORIGINAL : hudPlugin.storage().theme(player.getUniqueId());
    // A theme change clears the cached raw texts, so all three are repainted below with the new
    // theme.
    if (theme != paintedTheme) {
      lastHud = lastConversation = lastQuest = null;
      paintedTheme = theme;
    }
    // Reference comparison means an equal but new component is still repainted; the first call
    // always paints, because the last fields start out null.
    if (lastHud != hudText) {
      themedHud = ThemeStyle.paint(hudText, theme);
      lastHud = hudText;
    }
    if (lastConversation != conversationText) {
      themedConversation = ThemeStyle.paint(conversationText, theme);
      lastConversation = conversationText;
    }
    if (lastQuest != questLogText) {
      themedQuest = ThemeStyle.paint(questLogText, theme);
      lastQuest = questLogText;
    }
    var left =
        minimapRow == null
            ? minimapText.append(themedConversation).append(themedQuest)
            : themedConversation.append(themedQuest);
    if (hudPlugin != null) left = left.append(HotbarOverlay.render(hudPlugin, player, hotbarSlot));
    // Let the avatar service paint its icons into the themed HUD text.
    Component painted = hudPlugin == null ? themedHud : hudPlugin.avatars().paint(player, themedHud);
    // The width is measured on the raw HUD text, not on the themed or avatar-painted one.
    hud.name(combineCentered(left, painted, width.applyAsInt(hudText)));
  }

  public void refreshTheme() {
    refreshHud();
  }

  public void setMinimapOverlay(Component text) {
    minimapText = text;
    // With a dedicated row, the minimap bar is renamed directly and the HUD bar is not repainted.
    if (minimapRow != null) {
      minimapRow.name(text);
    } else {
      refreshHud();
    }
  }

  public static Component combineCentered(Component left, Component right, int measuredWidth) {
    // Nothing to place beside the HUD.
    if (left.equals(Component.empty())) {
      return right;
    }

    // Move back by half the measured width before the right part, then restore the cursor after it.
    int half = measuredWidth / 2;
    // With a width of 101, half is 50: the cursor moves back 50, the right part advances 101, then
    // the cursor moves 50 - 101 = -51, a net of zero, so it ends where the left part ended.
    return Component.empty()
        .append(left)
        .append(SpaceUtil.space(-half))
        .append(right)
        .append(SpaceUtil.space(half - measuredWidth));
  }
}
